/*
 * Builds a Guice injector whose one explicit binding maps Bootstrap to the given instance, so
 * every injection of Bootstrap yields that same object.
 */
package com.meltatia.di;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.meltatia.boot.Bootstrap;

public final class Utils {

	private Utils() {
	}

	public static Injector createInternalInjector(final Bootstrap boot) {
		return Guice.createInjector( binder -> binder.bind( Bootstrap.class ).toInstance( boot ) );
	}
}
