/*
 * Callback through which an object receives a Bootstrap; the setter may throw any exception.
 */
package com.meltatia.boot;

public interface BootstrapAware {

	void setBootstrap(Bootstrap boot) throws Exception;
}
