package com.bradato.app.config.feature;

import com.bradato.admin.api.model.config.StageType;
import com.bradato.app.config.Component;
import com.bradato.app.config.Configuration;
import com.bradato.app.config.ConfigurationReference;
import com.bradato.app.config.Workflow;
import com.bradato.app.config.modules.ModuleInfo;
import com.bradato.app.config.modules.Modules;
import com.bradato.configuration.features.base.SystemFeature;
import com.bradato.platform.util.ReflectionUtils;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.error.ConfigurationError;
import com.bradato.sdk.server.component.Stage;
import com.bradato.util.BradatoLogger;

/**
 * A {@link ConfigurationValidator} implementation that checks for components placed
 * into workflows by the user whose type is managed by a configured feature.
 */
public class CheckForManualFeatureConfigs implements ConfigurationValidator {

    /**
     * The mode of operation.
     */
    public enum Mode {
        /**
         * Log a warning if a conflicting component is found.
         */
        WARN, 
        
        /**
         * Throw an {@link BradatoException} if a conflicting component is found.
         */
        FAIL, 
        
        /**
         * Ignore the issue, logging it only at debug level.
         */
        IGNORE
    }
    
    private Mode mode = Mode.FAIL;
    
    @SuppressWarnings("unchecked")
    @Override
    public void validate(Configuration cfg) throws BradatoException {
        // go through all the features looking for ones managing components
        // if we find that feature is set, make sure no components of that type
        // have been placed into workflows by the user
        for (SystemFeatureContainer<? extends SystemFeature> sf : cfg.getFeatures()) {
            // Maps each configured feature to its model class through the installed module's
            // feature table; the annotation on that model class lists the stage types the feature
            // owns.
            String moduleName = sf.getModule();
            String featureClass = sf.getSystemFeature().getClass().getName();
            ModuleInfo moduleInfo = Modules.getInstalledModules().get(moduleName);
            String modelName = moduleInfo.getFeatures().get(featureClass);
            Class<?> modClass = ReflectionUtils.forName(modelName, Object.class);
            FeatureManagedComponents fmc = modClass.getAnnotation(FeatureManagedComponents.class);
            // Features without the annotation manage no components and are skipped.
            if (fmc == null) {
                continue;
            }
            Class<? extends Stage>[] classes = fmc.value();
            if (classes == null) {
                continue;
            }
            for (Class<? extends Stage> clazz : classes) {
                if (clazz == null) {
                    continue;
                }
                for (Workflow wf : cfg.getWorkflows()) {
                    for (ConfigurationReference ref : wf.getReferences()) {
                        // Subflow references name workflows, not components, so they have no
                        // template to check.
                        if (ref.getType() == StageType.SUBFLOW) {
                            continue;
                        }
                        Component comp = cfg.getTemplate(ref.getName());
                        // Generated components are skipped because those are the ones features
                        // place themselves; only user-placed ones are reported.
                        if (comp.isGenerated()) {
                            continue;
                        }
                        // Subclasses count, so a user component extending a managed stage type is
                        // also flagged.
                        if (ReflectionUtils.isSubclass(comp.getImplementingClassName(), clazz)) { //each configuration reference maps to a Component which names the classes
                            String msg = null;
                            if (wf.getName().equals("admin")) { //special case the admin workflow so we don't put "workflow admin" in the error message
                                msg = String.format("Service [%s]", comp.getName());
                            } else {
                                msg = String.format("Component [%s] in workflow [%s]", comp.getName(), wf.getName());
                            }
                            msg = String.format("%s is of type [%s] but the [%s] feature is designed to manage that component type.", msg, comp.getImplementingClassName(), sf.getName()); 
                            // With FAIL, the first conflict stops validation; with WARN or IGNORE
                            // every conflict is reported.
                            if (mode == Mode.FAIL) {
                                throw new BradatoException(ConfigurationError.INVALID_COMPONENT_TYPE, msg);
                            } else if (mode == Mode.WARN) {
                                BradatoLogger.getLogger(CheckForManualFeatureConfigs.class).warn(ConfigurationError.INVALID_COMPONENT_TYPE, msg);
                            } else {
                                BradatoLogger.getLogger(CheckForManualFeatureConfigs.class).debug(msg);
                            }
                        }
                    }                    
                }
            }
        }
    }

    /**
     * @return the mode
     */
    public Mode getMode() {
        return mode;
    }

    /**
     * @param mode the mode to set
     */
    public void setMode(Mode mode) {
        this.mode = mode;
    }

}
