/*
 * Fills an Archaius config, wraps it in a Bootstrap and runs a SpringDiEngine over it, registering
 * Greeter between configure and up. It then prints the injected greeting, whether Greeter got the
 * same Bootstrap, and name as read through the Spring environment, and stops the engine.
 */
package com.meltatia.example;

import com.meltatia.boot.Bootstrap;
import com.meltatia.boot.BootstrapAware;
import com.meltatia.di.SpringDiEngine;
import com.netflix.archaius.config.DefaultSettableConfig;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/** Runs an engine over key=value arguments, or over two default keys when none are given. */
public class Example {

	public static class Greeter implements BootstrapAware {
		/**
		 * Resolved from the environment backed by the config, so it prints hello unless an
		 * argument overrides greeting.
		 */
		@Value("${greeting}")
		String greeting;
		Bootstrap boot;

		@Override
		public void setBootstrap(final Bootstrap boot) {
			this.boot = boot;
		}
	}

	public static void main(final String[] args) throws Exception {
		DefaultSettableConfig cfg = new DefaultSettableConfig();
		cfg.setProperty( "greeting", "hello" );
		cfg.setProperty( "name", "world" );
		for ( String arg : args ) {
			// Limit 2 splits at the first '=' only, so "a=b=c" sets a to "b=c"; an argument
			// without '=' leaves one element and kv[1] throws.
			String[] kv = arg.split( "=", 2 );
			cfg.setProperty( kv[0], kv[1] );
		}
		Bootstrap boot = new Bootstrap( cfg );
		SpringDiEngine<AnnotationConfigApplicationContext> engine = new SpringDiEngine<>( new AnnotationConfigApplicationContext() );
		engine.configure( boot );
		// Registered before up so Greeter is a bean when the engine starts.
		engine.injector().register( Greeter.class );
		engine.up();
		Greeter greeter = engine.injector().getBean( Greeter.class );
		System.out.println( "greeting: " + greeter.greeting );
		// Compares references: true only if the callback handed on this same object.
		System.out.println( "bootstrap handed on: " + ( greeter.boot == boot ) );
		System.out.println( "name: " + engine.injector().getEnvironment().getProperty( "name" ) );
		engine.down();
	}
}
