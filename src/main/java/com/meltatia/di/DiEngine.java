/*
 * Lifecycle of an injection engine: configure it from a Bootstrap, start it with up(), stop it
 * with down(), and let it inject or create objects.
 */
package com.meltatia.di;

import com.google.inject.Injector;
import com.meltatia.boot.Bootstrap;

public interface DiEngine {

	Injector configure(Bootstrap boot);

	void up() throws Exception;

	void down() throws Exception;

	<I> I injector();

	void injectMembers(Object obj);

	<T> T getInstance(Class<T> type);
}
