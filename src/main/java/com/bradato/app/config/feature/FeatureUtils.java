package com.bradato.app.config.feature;

import com.bradato.app.config.Configuration;
import com.bradato.app.config.Workflow;
import com.bradato.bus.PsbProperties;
import com.bradato.configuration.features.base.SystemFeature;
import com.bradato.configuration.features.core.InsertionPoint;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.error.ConfigurationError;
import com.bradato.sdk.error.PlatformError;

import java.beans.PropertyDescriptor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.beanutils.PropertyUtils;

/**
 * Helpers for {@link ConfigurationModifier}s.
 */
public final class FeatureUtils {

    private FeatureUtils() {
    }

    /** @return the classes as a list, for {@link DependentModifier#getDependencies()} */
    @SafeVarargs
    public static List<Class<? extends ConfigurationModifier<?>>> getDependencyList(Class<? extends ConfigurationModifier<?>>... classes) {
        // Copied into an ArrayList because Arrays.asList is fixed size, so callers may add to or
        // remove from the result.
        return new ArrayList<Class<? extends ConfigurationModifier<?>>>(Arrays.asList(classes));
    }

    /**
     * Replaces the property references ("${name}") in the text settings of a feature with the
     * properties' values.
     *
     * @return the feature
     */
    public static <T extends SystemFeature> T processProperties(T feature) throws BradatoException {
        for (PropertyDescriptor d : PropertyUtils.getPropertyDescriptors(feature)) {
            // Only String settings with both a getter and a setter are processed. Other types, and
            // read-only or write-only properties, are left as they are.
            if (d.getPropertyType() != String.class || d.getReadMethod() == null || d.getWriteMethod() == null) {
                continue;
            }
            try {
                String value = (String) d.getReadMethod().invoke(feature);
                // Null values and text without a reference are not written back, so their setters
                // are not called.
                if (value != null && PsbProperties.referencesAnyProperty(value)) {
                    d.getWriteMethod().invoke(feature, PsbProperties.processValue(value));
                }
            } catch (ReflectiveOperationException e) {
                // A failing getter or setter is reported as a code error naming the setting and
                // the feature class. Settings replaced earlier in the loop stay replaced.
                throw new BradatoException(PlatformError.CODE_ERROR, e, "Cannot replace the properties of feature setting %s of %s",
                    d.getName(), feature.getClass().getName());
            }
        }
        return feature;
    }

    /** @return the insertion point as given, placing last by default */
    public static ComponentInsertionInfo convert(InsertionPoint where) {
        // There is no skip flag and no default workflow or component, so the point itself must
        // name the workflow for validate to pass.
        return convert(where, null, ComponentInsertionInfo.Position.last, null, null);
    }

    /**
     * Makes the insertion info of an insertion point of a feature; the defaults are used for what
     * the point does not set.
     *
     * @param where the insertion point, may be null
     * @param skipIfAlreadyExists whether to skip the insertion when the reference exists, null for
     *        no
     */
    public static ComponentInsertionInfo convert(InsertionPoint where, Boolean skipIfAlreadyExists,
        ComponentInsertionInfo.Position defaultPosition, String defaultWorkflow, String defaultComponent) {
        ComponentInsertionInfo info = new ComponentInsertionInfo(defaultPosition, defaultWorkflow, defaultComponent);
        if (where != null) {
            if (where.getWorkflow() != null) {
                info.setWorkflow(where.getWorkflow());
            }
            if (where.getPosition() != null) {
                // Enum.valueOf needs the exact lower-case constant name (first, last, before,
                // after); any other text throws IllegalArgumentException.
                info.setPosition(ComponentInsertionInfo.Position.valueOf(where.getPosition()));
            }
            if (where.getComponent() != null) {
                info.setComponentName(where.getComponent());
            }
        }
        // A null flag means no skip.
        info.setSkipIfAlreadyExists(skipIfAlreadyExists != null && skipIfAlreadyExists);
        return info;
    }

    /**
     * Checks that an insertion can be made: the workflow exists and, for an insertion before or
     * after a component, the workflow holds that component.
     *
     * @param what names the insertion in messages
     */
    public static void validate(Configuration cfg, ComponentInsertionInfo info, String what) throws BradatoException {
        if (info.getWorkflow() == null) {
            throw new BradatoException(ConfigurationError.MISSING_PROPERTY, "No workflow given for the %s", what);
        }
        Workflow wf = cfg.getWorkflow(info.getWorkflow());
        if (wf == null) {
            throw new BradatoException(ConfigurationError.WORKFLOW_DOES_NOT_EXIST, "Workflow %s of the %s does not exist", info.getWorkflow(), what);
        }
        // Only before and after need the named component; for first and last the component name is
        // not checked.
        if (info.getPosition() == ComponentInsertionInfo.Position.before || info.getPosition() == ComponentInsertionInfo.Position.after) {
            if (info.getComponentName() == null || wf.get(info.getComponentName()) == null) {
                throw new BradatoException(ConfigurationError.COMPONENT_DOES_NOT_EXIST, "Component %s of the %s is not part of workflow %s",
                    info.getComponentName(), what, info.getWorkflow());
            }
        }
    }
}
