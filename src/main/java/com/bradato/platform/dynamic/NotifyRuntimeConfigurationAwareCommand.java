package com.bradato.platform.dynamic;

import com.bradato.app.Bradato;
import com.bradato.app.config.Configuration;
import com.bradato.app.config.spring.PsbApplicationContext;
import com.bradato.app.config.spring.RuntimeConfigurationAware;
import com.bradato.mule.MuleDynamicModifier;
import com.bradato.sdk.BradatoException;

import java.util.Map;

import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * This command triggers the updateRuntimeConfiguration() method on all
 * beans that implement the RuntimeConfigurationAware.
 * This command ensures that aieRuntimeConfiguration and any RuntimeConfigurationAware
 * beans are always updated.
 */
public class NotifyRuntimeConfigurationAwareCommand implements ConfigurationCommand {
    
    public NotifyRuntimeConfigurationAwareCommand() {
    }

    /**
     * Notifying beans has no inverse, because the rollback path's own notification brings them up
     * to date.
     */
    @Override
    public ConfigurationCommand invert() throws BradatoException {
        return new NoOpCommand();
    }

    @Override
    public void encodeLocalUris() {
    }
    
    @Override
    public void localize() {
    }
    
    @Override
    public void execute(Configuration sourceCfg, Configuration runtimeCfg) throws BradatoException {
        
        PsbApplicationContext ctx = runtimeCfg.getApplicationContext();
        
        // Update the aieRuntimeConfiguration so that the contexts receive the new
        // configuration, then calls the updateRuntimeConfiguration() method on them.
        ConfigurableApplicationContext parent = (ConfigurableApplicationContext)(ctx.getParent());
        if (parent != null) {
            // The old singleton is destroyed first because registerSingleton refuses a name that
            // is already registered.
            if (parent.containsBean("aieRuntimeConfiguration")) {
                ((DefaultListableBeanFactory) parent.getBeanFactory()).destroySingleton("aieRuntimeConfiguration");
            }
            // Register new configuration with parent context
            parent.getBeanFactory().registerSingleton("aieRuntimeConfiguration", runtimeCfg);
            // The flags skip non-singleton beans and allow eager initialisation, so only
            // singletons are notified.
            Map<String, RuntimeConfigurationAware> runtimeAwareBeans = parent.getBeansOfType(RuntimeConfigurationAware.class, false, true);
            for (Map.Entry<String, RuntimeConfigurationAware> rcab: runtimeAwareBeans.entrySet()) {
                rcab.getValue().updateRuntimeConfiguration(runtimeCfg);
            }
        }
        
        // Notify any runtime aware beans that the working configuration has changed.
        Map<RuntimeConfigurationAware, String> runtimeAwareBeans = ctx.getBeanInstancesOfType(RuntimeConfigurationAware.class);
        for (Map.Entry<RuntimeConfigurationAware, String> rcab: runtimeAwareBeans.entrySet()) {
            rcab.getKey().updateRuntimeConfiguration(runtimeCfg);
        }
        // The global instance is switched only after all beans have been updated.
        Bradato.getInstance().setConfiguration(runtimeCfg);
        // Runs last, once the new configuration is in place.
        MuleDynamicModifier.removeUnassociatedEndpoints();
    }
    
}
