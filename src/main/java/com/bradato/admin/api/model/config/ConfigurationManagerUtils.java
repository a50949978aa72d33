package com.bradato.admin.api.model.config;

import com.bradato.app.config.ConfigurationProcessor;
import com.bradato.app.config.spring.AieConfigurationBeanFactoryPostProcessor;
import com.bradato.bus.Resources;

import java.util.Arrays;
import java.util.Map;

import org.springframework.beans.factory.DisposableBean;
import org.springframework.context.support.GenericApplicationContext;

/**
 * Helpers shared by the {@link ConfigurationManager} implementations.
 */
public final class ConfigurationManagerUtils {
    /** The name the configuration manager is registered under in the root context. */
    public static final String CONFIGURATION_MANAGER_BEAN_NAME = "aieConfigurationManager";

    /**
     * Holds static helpers only and is never instantiated.
     */
    private ConfigurationManagerUtils() {
    }

    /**
     * Creates and refreshes the root Spring context of a node: it holds the given singletons
     * (the configurations, the messaging lifecycle, ...), the configuration manager and the
     * node's services (core-app/root-context.xml), and is the parent of the context the
     * configuration's beans are created in.
     */
    public static GenericApplicationContext createRootContext(ConfigurationManager manager, Map<String, Object> singletons) {
        GenericApplicationContext ctx = new GenericApplicationContext();
        ctx.setDisplayName("root context (" + manager + ")");
        if (singletons != null) {
            for (Map.Entry<String, Object> e : singletons.entrySet()) {
                // a configuration that has not been created (null) is left out
                if (e.getValue() != null) {
                    ctx.getBeanFactory().registerSingleton(e.getKey(), e.getValue());
                }
                // given objects are not destroyed by the context unless it is told of them: the
                // exposed API manager withdraws the node's APIs when the root context closes
                if (e.getValue() instanceof DisposableBean) {
                    ctx.getDefaultListableBeanFactory().registerDisposableBean(e.getKey(), (DisposableBean) e.getValue());
                }
            }
        }
        // Registered after the given singletons. A singletons entry under this name makes the
        // Spring registration fail, because a name can be registered only once.
        ctx.getBeanFactory().registerSingleton(CONFIGURATION_MANAGER_BEAN_NAME, manager);
        // Added before the definitions are loaded and the context refreshed, so every bean of
        // root-context.xml passes through it when refresh creates it.
        AieConfigurationBeanFactoryPostProcessor awareProcessor = new AieConfigurationBeanFactoryPostProcessor();
        awareProcessor.setApplicationContext(ctx);
        ctx.getBeanFactory().addBeanPostProcessor(awareProcessor);
        try {
            // Any loading failure becomes an IllegalStateException, so the context is never
            // refreshed with half its definitions.
            ConfigurationProcessor.initializeContext(ctx, Arrays.asList(Resources.getConfigResourceUris(new String[] { "core-app/root-context.xml" })));
        } catch (Exception e) {
            throw new IllegalStateException("Failed to load the node's services", e);
        }
        // The singletons defined in root-context.xml are created here. A GenericApplicationContext
        // can be refreshed only once.
        ctx.refresh();
        return ctx;
    }
}
