/*
 * Checks that a featurePostProcessor element parsed from XML becomes a container holding the
 * feature object, the module that supplies it, the feature's name and the class it names to run.
 */
package com.bradato.app.config.modelutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bradato.app.config.feature.SystemFeatureContainer;
import com.bradato.configuration.features.base.SystemFeature;
import com.bradato.configuration.features.core.FeaturePostProcessor;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.Test;

/**
 * Features read from a configuration file are matched to the installed module that applies them.
 */
public class FeaturePersistenceTest {

    @Test
    public void aPostProcessorIsAppliedByTheClassItNames() throws Exception {
        Element el = DocumentHelper.parseText(
            "<f:featurePostProcessor xmlns:f='http://www.bradato.com/configuration/features/core'"
            + " name='convert' class='com.bradato.app.config.feature.postprocessor.ConvertStages'/>").getRootElement();
        // Only the parsed element is passed in; the feature type and its module are worked out
        // from it, and the class attribute is kept as the runtime class.
        SystemFeatureContainer<SystemFeature> sfc = FeaturePersistence.instance.createSystemFeatureContainer(el);
        assertTrue(sfc.getSystemFeature() instanceof FeaturePostProcessor);
        assertEquals("core-app", sfc.getModule());
        assertEquals("convert", sfc.getName());
        assertEquals("com.bradato.app.config.feature.postprocessor.ConvertStages", sfc.getRuntimeClass());
    }
}
