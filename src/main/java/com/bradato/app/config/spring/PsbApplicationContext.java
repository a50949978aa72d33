package com.bradato.app.config.spring;

import java.util.IdentityHashMap;
import java.util.Map;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.FactoryBean;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.GenericApplicationContext;

/**
 * The Spring context the beans of a configuration live in. It keeps track of the bean instances it
 * has created, prototypes included, so that they can all be told about configuration changes.
 */
public class PsbApplicationContext extends GenericApplicationContext {
    /** The instances created so far, with their bean names. */
    private final Map<Object, String> instances = new IdentityHashMap<Object, String>();

    /**
     * The post processor is added in the constructor, so it sees every bean this context
     * initialises, prototypes included. The identity map keeps two equal but distinct instances
     * apart.
     */
    public PsbApplicationContext(ApplicationContext parent) {
        super(parent);
        getBeanFactory().addBeanPostProcessor(new BeanPostProcessor() {
            @Override
            public Object postProcessBeforeInitialization(Object bean, String beanName) throws BeansException {
                return bean;
            }

            @Override
            public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException {
                // Beans without a name are skipped. A FactoryBean itself is not recorded, only
                // ordinary instances.
                if (beanName != null && !(bean instanceof FactoryBean)) {
                    // Prototypes may be created on any thread, so every access to the map holds
                    // its lock.
                    synchronized (instances) {
                        instances.put(bean, beanName);
                    }
                }
                return bean;
            }
        });
    }

    /**
     * Registers an object made in code as a bean: a definition of the name is registered, so a
     * name clash with other definitions is detected, and the object is its singleton instance.
     */
    public void registerProgrammaticBeanViaDefinition(String name, Object bean) {
        // The definition is registered first, so if that fails no singleton has been registered.
        // getBean then returns the registered object rather than building one from the definition.
        registerBeanDefinition(name, BeanDefinitionBuilder.genericBeanDefinition(bean.getClass()).getBeanDefinition());
        getBeanFactory().registerSingleton(name, bean);
        synchronized (instances) {
            // registerSingleton does not run the post processors, so the instance is recorded here
            // by hand.
            instances.put(bean, name);
        }
    }

    /**
     * @return the instances of the type that exist in this context (not its parents), prototypes
     *         included, each with its bean name; no bean is created
     */
    @SuppressWarnings("unchecked")
    public <T> Map<T, String> getBeanInstancesOfType(Class<T> type) {
        Map<T, String> res = new IdentityHashMap<T, String>();
        synchronized (instances) {
            for (Map.Entry<Object, String> e : instances.entrySet()) {
                if (type.isInstance(e.getKey())) {
                    res.put((T) e.getKey(), e.getValue());
                }
            }
        }
        ConfigurableListableBeanFactory factory = getBeanFactory();
        // allowEagerInit false means no factory is initialised just to learn its type. Only
        // singletons that already exist are added, which also picks up ones registered outside
        // this class.
        for (String name : factory.getBeanNamesForType(type, true, false)) {
            if (factory.containsSingleton(name)) {
                Object bean = factory.getSingleton(name);
                if (type.isInstance(bean) && !res.containsKey(bean)) {
                    res.put((T) bean, name);
                }
            }
        }
        return res;
    }

    /** Forgets an instance, for instance after its bean definition was removed. */
    public void removeBeanInstance(Object bean) {
        synchronized (instances) {
            // Only the record is dropped; the bean itself is not destroyed.
            instances.remove(bean);
        }
    }

    @Override
    protected void onClose() {
        super.onClose();
        synchronized (instances) {
            // Cleared after the context has closed, so the map no longer holds closed beans.
            instances.clear();
        }
    }
}
