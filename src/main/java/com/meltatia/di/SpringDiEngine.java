/*
 * Runs a Spring application context as the dependency injection engine for a bootstrap.
 * configure() must come first: it builds the internal Guice injector from the bootstrap and keeps
 * both. up() then reads that injector's bindings, registers a post-processor that hands the
 * bootstrap to BootstrapAware beans, puts the bootstrap's configuration ahead of the other
 * property sources, and refreshes the context. Later calls create or autowire objects through the
 * context's autowire-capable bean factory, and down() closes the context.
 */
package com.meltatia.di;

import com.google.inject.Binding;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.TypeLiteral;
import com.google.inject.spi.DefaultBindingTargetVisitor;
import com.google.inject.spi.DefaultElementVisitor;
import com.google.inject.spi.InstanceBinding;
import com.google.inject.spi.LinkedKeyBinding;
import com.google.inject.spi.ProviderBinding;
import com.google.inject.spi.ProviderInstanceBinding;
import com.google.inject.spi.ProviderKeyBinding;
import com.google.inject.spi.UntargettedBinding;
import com.meltatia.boot.Bootstrap;
import com.meltatia.boot.BootstrapAware;

import java.util.Map;
import java.util.Objects;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.context.ApplicationContextException;
import org.springframework.context.support.AbstractApplicationContext;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.core.env.MutablePropertySources;
import org.springframework.core.env.PropertySource;

public class SpringDiEngine<CTX extends AbstractApplicationContext> implements DiEngine {

	/**
	 * Rejected if null by the constructor, so every method uses it without a check.
	 */
	private final CTX ctx;
	private Bootstrap bootstrap;
	/**
	 * Set by configure() together with bootstrap; both stay null until then, so calling up() first
	 * fails with a NullPointerException when it reads the injector's bindings.
	 */
	private Injector parent;

	public SpringDiEngine(final CTX ctx) {
		this.ctx = Objects.requireNonNull( ctx );
	}

	@Override
	public Injector configure(final Bootstrap boot) {
		parent = Utils.createInternalInjector( boot );
		bootstrap = boot;
		return parent;
	}
	@Override
	public void up() throws Exception {
		// walk every binding of the internal injector and resolve its target type
		for ( Map.Entry<Key<?>, Binding<?>> entry : parent.getAllBindings().entrySet() ) {
			entry.getValue().acceptVisitor( new DefaultElementVisitor<Void>() {
				@Override
				public <T> Void visit(Binding<T> binding) {
					binding.acceptTargetVisitor( new DefaultBindingTargetVisitor<T, Void>() {

						@Override
						public Void visit(UntargettedBinding<? extends T> untargettedBinding) {
							untargettedBinding.getKey().getTypeLiteral();
							return null;
						}
						@Override
						public Void visit(InstanceBinding<? extends T> bind) {
							TypeLiteral.get( bind.getInstance().getClass() );
							return null;
						}
						@Override
						public Void visit(ProviderInstanceBinding<? extends T> bind) {
							TypeLiteral.get( bind.getUserSuppliedProvider().getClass() );
							return null;
						}

						@Override
						public Void visit(ProviderKeyBinding<? extends T> bind) {
							bind.getProviderKey().getTypeLiteral();
							return null;
						}

						@Override
						public Void visit(LinkedKeyBinding<? extends T> bind) {
							bind.getLinkedKey().getTypeLiteral();
							return null;
						}

						@Override
						public Void visit(ProviderBinding<? extends T> bind) {
							bind.getProvidedKey().getTypeLiteral();
							return null;
						}
					} );
					return null;
				}
			} );
		}
		ctx.getBeanFactory().addBeanPostProcessor( new BeanPostProcessor() {
			@Override
			public Object postProcessBeforeInitialization(Object bean, String beanName) throws BeansException {
				return bean;
			}
			@Override
			public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException {
				// Runs after each bean's init callbacks, so the bootstrap arrives once the bean is
				// otherwise set up; any exception from setBootstrap is rethrown as
				// ApplicationContextException, which propagates out of that bean's creation.
				if ( bean instanceof BootstrapAware ) {
					try {
						( (BootstrapAware) bean ).setBootstrap( bootstrap );
					}
					catch ( Exception err ) {
						throw new ApplicationContextException( err.getMessage(), err );
					}
				}
				return bean;
			}
		} );

		MutablePropertySources sources = ctx.getEnvironment().getPropertySources();
		// addFirst gives this source the highest precedence, so a key defined in the bootstrap
		// configuration wins over every source already registered; when getRawProperty returns
		// null, Spring moves on to the next source.
		sources.addFirst( new PropertySource<Object>( "arhaius" ) {
			@Override
			public Object getProperty(String prop) {
				// Looked up on each request, so the value comes from the configuration at the time
				// a placeholder is resolved, not at the time up() ran.
				return bootstrap.props().cfg().getRawProperty( prop );
			}
		} );

		// Comes last so that the post-processor and the property source are in place before any
		// bean is created.
		ctx.refresh();
	}
	@Override
	public void down() throws Exception {
		if ( ctx != null ) {
			ctx.close();
		}
	}
	@Override
	@SuppressWarnings("unchecked")
	public CTX injector() {
		return ctx;
	}
	@Override
	public void injectMembers(Object obj) {
		// Fills the injection points of an object Spring did not create; the object itself is not
		// registered as a bean.
		ctx.getAutowireCapableBeanFactory().autowireBean( obj );
	}
	@Override
	public <T> T getInstance(Class<T> type) {
		// Builds a new instance on each call and runs the registered post-processors on it, so
		// BootstrapAware types created here also receive the bootstrap.
		return ctx.getAutowireCapableBeanFactory().createBean( type );
	}

	/**
	 * Wraps the given bean factory, so the beans already defined in it are created when up()
	 * refreshes the context.
	 */
	public static SpringDiEngine<GenericApplicationContext> ctx(DefaultListableBeanFactory f) {
		return new SpringDiEngine<GenericApplicationContext>( new GenericApplicationContext( f ) );
	}
}
