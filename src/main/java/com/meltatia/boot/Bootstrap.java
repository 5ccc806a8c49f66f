/*
 * Holds an Archaius Config, wrapped in a Props record that is built once and returned by props().
 */
package com.meltatia.boot;

import com.netflix.archaius.api.Config;

public class Bootstrap {

	private final Props props;

	public Bootstrap(final Config cfg) {
		this.props = new Props( cfg );
	}
	public Props props() {
		return props;
	}

	public record Props(Config cfg) {
	}
}
