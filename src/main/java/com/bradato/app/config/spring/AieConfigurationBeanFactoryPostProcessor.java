package com.bradato.app.config.spring;

import com.bradato.admin.api.model.config.ConfigurationManager;
import com.bradato.app.config.Configuration;
import com.bradato.platform.util.BreakableLockFactoryAware;
import com.bradato.sdk.error.PlatformError;
import com.bradato.util.BradatoLogger;
import com.bradato.util.MessageLifecycleState;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.core.Ordered;

/**
 * Apply the PlatformConfiguration as relevant to all beans created via spring (essentially all AIE
 * managed beans).
 */
public class AieConfigurationBeanFactoryPostProcessor implements BeanPostProcessor, ApplicationContextAware, Ordered {
	private static final BradatoLogger log = BradatoLogger.getLogger(AieConfigurationBeanFactoryPostProcessor.class);
	private ApplicationContext ctx = null;

	@Override
	public Object postProcessBeforeInitialization(final Object bean, final String beanName) throws BeansException {

		// The manager is looked up for every bean, even one that implements none of the aware
		// interfaces, so a missing manager logs an error on each bean processed.
		final ConfigurationManager manager = this.safeGetBean("aieConfigurationManager", ConfigurationManager.class);
		if (bean instanceof BreakableLockFactoryAware && manager != null) {
			((BreakableLockFactoryAware) bean).setBreakableLockFactory(manager);
		}
		if (bean instanceof ConfigurationManagerAware && manager != null) {
			((ConfigurationManagerAware) bean).updateConfigurationManager(manager);
		}
		// Each configuration is fetched only when the bean implements the matching interface, and
		// a missing one is skipped so the setter is never called with null.
		if (bean instanceof BaseConfigurationAware) {
			final Configuration baseCfg = this.safeGetBean("aieBaseConfiguration", Configuration.class);
			if (baseCfg != null) {
				((BaseConfigurationAware) bean).updateBaseConfiguration(baseCfg);
			}
		}
		if (bean instanceof SourceConfigurationAware) {
			final Configuration sourceCfg = this.safeGetBean("aieSourceConfiguration", Configuration.class);
			if (sourceCfg != null) {
				((SourceConfigurationAware) bean).updateSourceConfiguration(sourceCfg);
			}
		}
		if (bean instanceof RuntimeConfigurationAware) {
			final Configuration runtimeCfg = this.safeGetBean("aieRuntimeConfiguration", Configuration.class);
			if (runtimeCfg != null) {
				((RuntimeConfigurationAware) bean).updateRuntimeConfiguration(runtimeCfg);
			}
		}
		if (bean instanceof MessageLifecycleStateAware) {
			final MessageLifecycleState lifecycle = this.safeGetBean("messagingLifecycle", MessageLifecycleState.class);
			if (lifecycle != null) {
				((MessageLifecycleStateAware) bean).updateMessagingLifecycleState(lifecycle);
			}
		}

		return bean;
	}

	/**
	 * Gets a bean from the application context without throwing an exception if it can't find the bean of the proper name
	 * and class type, but returns null instead.
	 *
	 * @param name Name of the bean
	 * @param clazz Required type of the bean
	 * @return The bean matching the criteria, or null if no such bean can be found.
	 */
	private <T> T safeGetBean(final String name, final Class<T> clazz) {
		try {
			// Requires setApplicationContext to have been called first; otherwise ctx is null and
			// this throws NullPointerException, which is not caught here.
			return this.ctx.getBean(name, clazz);
		} catch (final NoSuchBeanDefinitionException ex) {
			// Only a missing definition is turned into null; a bean of the wrong type or one that
			// fails to create still throws.
			AieConfigurationBeanFactoryPostProcessor.log.error(PlatformError.UNHANDLED_EXCEPTION, ex, "No bean %s of class type %s", name, clazz);
			return null;
		}
	}

	@Override
	public Object postProcessAfterInitialization(final Object bean, final String beanName) throws BeansException {
		// Nothing to do after initialization.
		return bean;
	}

	@Override
	public void setApplicationContext(final ApplicationContext applicationContext) throws BeansException {
		this.ctx = applicationContext;
	}

	@Override
	public int getOrder() {
		// Apply before any other post processors.
		return Integer.MIN_VALUE;
	}
}
