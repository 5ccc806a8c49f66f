/*
 * Checks SpringDiEngine end to end: configure exposes the Bootstrap, up hands it to BootstrapAware
 * beans and puts the Archaius config ahead of other property sources and reads it live, a throwing
 * callback makes up fail and leaves the context inactive, and injectMembers and getInstance
 * autowire. Each test builds its own engine over the shared cfg and boot fields.
 */
package com.meltatia.di;

import static org.junit.Assert.*;

import com.meltatia.boot.Bootstrap;
import com.meltatia.boot.BootstrapAware;
import com.netflix.archaius.config.DefaultSettableConfig;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.context.ApplicationContextException;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.core.env.Environment;
import org.springframework.core.env.MapPropertySource;

public class SpringDiEngineTest {

	/**
	 * JUnit 4 makes a new test instance per method, so each test starts with a fresh cfg and boot.
	 */
	private final DefaultSettableConfig cfg = new DefaultSettableConfig();
	private final Bootstrap boot = new Bootstrap( cfg );

	/**
	 * One field is filled by autowiring and one by the BootstrapAware callback, so a test can
	 * check both paths.
	 */
	public static class Aware implements BootstrapAware {
		@Autowired
		Environment env;
		Bootstrap boot;

		@Override
		public void setBootstrap(final Bootstrap boot) {
			this.boot = boot;
		}
	}

	@Test
	public void configureBindsTheBootstrap() {
		assertSame( boot, SpringDiEngine.ctx( new DefaultListableBeanFactory() ).configure( boot ).getInstance( Bootstrap.class ) );
	}

	@Test
	public void upHandsOnBootstrapAndConfigFirst() throws Exception {
		SpringDiEngine<GenericApplicationContext> engine = SpringDiEngine.ctx( new DefaultListableBeanFactory() );
		GenericApplicationContext ctx = engine.injector();
		AtomicReference<Bootstrap> got = new AtomicReference<>();
		// The supplier returns a lambda BootstrapAware whose setBootstrap stores its argument in
		// got.
		ctx.registerBean( BootstrapAware.class, () -> got::set );
		// A competing source with k=other sits first before configure, so reading "one" later
		// shows the config source was placed ahead of it.
		ctx.getEnvironment().getPropertySources().addFirst( new MapPropertySource( "other", Map.of( "k", "other" ) ) );
		cfg.setProperty( "k", "one" );
		engine.configure( boot );
		engine.up();
		assertSame( boot, got.get() );
		assertEquals( "one", ctx.getEnvironment().getProperty( "k" ) );
		// Changing cfg after up shows through at once, so the environment reads the config live
		// rather than a snapshot.
		cfg.setProperty( "k", "two" );
		assertEquals( "two", ctx.getEnvironment().getProperty( "k" ) );
		engine.down();
		assertFalse( ctx.isActive() );
	}

	@Test
	public void upFailsWhenSetBootstrapThrows() {
		SpringDiEngine<GenericApplicationContext> engine = SpringDiEngine.ctx( new DefaultListableBeanFactory() );
		IOException cause = new IOException( "refused" );
		// Throwing the checked IOException compiles because setBootstrap declares throws
		// Exception.
		engine.injector().registerBean( BootstrapAware.class, () -> b -> {
			throw cause;
		} );
		engine.configure( boot );
		Throwable err = assertThrows( Exception.class, engine::up );
		// The wrapping depth is left open: walk the cause chain to the first
		// ApplicationContextException, then check it wraps the original cause.
		while ( !( err instanceof ApplicationContextException ) ) {
			err = err.getCause();
		}
		assertSame( cause, err.getCause() );
		assertFalse( engine.injector().isActive() );
	}

	@Test
	public void injectMembersAndGetInstanceAutowire() throws Exception {
		// AnnotationConfigApplicationContext registers the annotation processors that fill
		// @Autowired fields.
		SpringDiEngine<AnnotationConfigApplicationContext> engine = new SpringDiEngine<>( new AnnotationConfigApplicationContext() );
		engine.configure( boot );
		engine.up();
		Environment env = engine.injector().getEnvironment();
		Aware plain = new Aware();
		// plain was made with new, so env is set only if injectMembers autowires an existing
		// object.
		engine.injectMembers( plain );
		assertSame( env, plain.env );
		Aware made = engine.getInstance( Aware.class );
		// The test expects a distinct object per call, so Aware must not come back as a shared
		// singleton.
		assertNotSame( made, engine.getInstance( Aware.class ) );
		assertSame( env, made.env );
		// A set boot shows getInstance also runs the BootstrapAware callback.
		assertSame( boot, made.boot );
	}
}
