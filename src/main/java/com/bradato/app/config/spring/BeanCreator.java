package com.bradato.app.config.spring;

import com.bradato.admin.api.model.config.AbstractBeanCreator;
import com.bradato.admin.api.model.config.BeanCreatorUtils;
import com.bradato.app.config.Component;
import com.bradato.app.config.Configuration;
import com.bradato.app.config.ConfigurationReference;
import com.bradato.app.config.Workflow;
import com.bradato.bus.PsbProperties;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.property.AbstractProperty;
import com.bradato.sdk.property.AbstractPropertyFactory;
import com.bradato.sdk.property.ContainerProperty;

import java.util.Collection;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;

/**
 * Spring based bean creation and registration for adapters and stages
 */
public class BeanCreator implements AbstractBeanCreator {

	private final Configuration cfg;
	private final Class<?> impl;
	/**
	 * One builder per creator: every applyProperties and register call adds to and reuses the same
	 * definition, so a creator should define a single bean.
	 */
	private final BeanDefinitionBuilder builder;

	public BeanCreator(final Configuration cfg, Class<?> impl) {
		// Create the bean builder
		this.cfg = cfg;
		// A null implementation class falls back to Void so the builder still gets a concrete
		// class.
		if (impl == null) {
			impl = Void.class;
		}
		this.impl = impl;
		this.builder = BeanDefinitionBuilder.genericBeanDefinition(this.impl);
	}

	/**
	 * Apply the properties to the bean being configured.
	 *
	 * @param props
	 * @param componentName
	 * @throws BradatoException
	 */
	@Override
	public void applyProperties(final Collection<AbstractProperty<?>> props, final String componentName) throws BradatoException {
		for (final AbstractProperty<?> prop : props) {
			// Container properties become references to another bean by name, so that bean must be
			// registered before this one is instantiated.
			if (prop instanceof ContainerProperty) {
				// Container properties are wired as references to the named bean
				this.builder.addPropertyReference(prop.getName(), PsbProperties.processValue((String) prop.getValue()));
			} else {
				this.builder.addPropertyValue(prop.getName(), AbstractPropertyFactory.propertyValue(this.cfg.getApplicationContext(), prop, componentName));
			}
		}
	}

	/**
	 * Create the bean, given the definition, and register it.
	 * This returns the name of the bean (synthetically derived from the workflow/stage names).
	 * @param wf
	 * @param cc
	 * @param ref
	 * @param prototype
	 * @return the name of the bean
	 * @throws BradatoException
	 */
	@Override
	public String createAndRegister(final Workflow wf, final Component cc, final ConfigurationReference ref, final boolean prototype) throws BradatoException {
		final String name = BeanCreatorUtils.beanName(wf, ref);
		// An already registered name returns at once without applying properties, enabled state or
		// scope, so the first registration wins.
		if (this.registered(name)) {
			return name;
		}
		if (cc.getProperties() != null) {
			this.applyProperties(cc.getProperties().values(), cc.getName());
		}

		// Set the enabled flag
		if (!cc.isEnabled()) {
			this.builder.addPropertyValue("enabled", false);
		}

		// Set scope appropriately for stages and adapters
		if (prototype) {
			this.builder.setScope(ConfigurableBeanFactory.SCOPE_PROTOTYPE);
		} else {
			this.builder.setScope(ConfigurableBeanFactory.SCOPE_SINGLETON);
		}
		this.register(name);
		return name;
	}

	/**
	 * A simpler variant of createAndRegister that, rather than taking a <Component/> object
	 * to define the bean, instead takes an AIE bean name and an array of properties.  Note that in this version, the property list
	 * may be null to handle the case where we are just trying to explicitly get a bean into the ApplicationContext.
	 * @param name The name of the bean to register and instantiate.  Upon return, will have been a fully instantiated and initialized bean.
	 * @param props The property values used to initialize the bean, or null.
	 * @return  The instantiated and cast bean.
	 * @throws BradatoException if the bean cannot be properly instantiated or registered.
	 */
	@SuppressWarnings("unchecked")
	public <T> T createAndRegisterBean(final String name, final Collection<AbstractProperty<?>> props) throws BradatoException {
		T bean = null;
		try {
			// Any existing bean of this name is dropped first so the re-registration below starts
			// from a fresh definition; a BeansException here just means there was none.
			bean = (T) this.cfg.getApplicationContext().getBean(name);
			this.cfg.getApplicationContext().removeBeanDefinition(name);
			this.cfg.getApplicationContext().removeBeanInstance(bean);
		} catch (final BeansException be) {
			bean = null;
		}
		if (props != null) {
			this.applyProperties(props, name);
		}

		this.register(name);
		// getBean instantiates the bean now, so creation errors surface from this call.
		bean = (T) this.cfg.getApplicationContext().getBean(name);

		// Ensures aware beans get updated.  This only touches those beans...
		final AieConfigurationBeanFactoryPostProcessor awareProcessor = new AieConfigurationBeanFactoryPostProcessor();
		awareProcessor.setApplicationContext(this.cfg.getApplicationContext());
		awareProcessor.postProcessBeforeInitialization(bean, name);

		return bean;
	}
	/**
	 * Check if the supplied bean name is registered and thus available as a target of a reference
	 * @param name
	 * @return true if the bean is registered
	 */
	@Override
	public boolean registered(final String name) {
		final DefaultListableBeanFactory factory = (DefaultListableBeanFactory) this.cfg.getApplicationContext().getBeanFactory();
		return factory.containsBean(name);
	}

	/**
	 * Register the defined bean in the app context
	 * @param name
	 */
	@Override
	public void register(final String name) {
		final DefaultListableBeanFactory factory = (DefaultListableBeanFactory) this.cfg.getApplicationContext().getBeanFactory();
		factory.registerBeanDefinition(name, this.builder.getBeanDefinition());
	}

	/**
	 * Remove the definition of the bean from the app context
	 */
	@Override
	public void unregister(final String name) {
		final DefaultListableBeanFactory factory = (DefaultListableBeanFactory) this.cfg.getApplicationContext().getBeanFactory();
		if (factory.containsBean(name)) {
			// containsBean is also true for a manually registered singleton with no definition,
			// and removeBeanDefinition then throws NoSuchBeanDefinitionException.
			factory.removeBeanDefinition(name);
		}
	}

}
