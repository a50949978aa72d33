/*
 * Upgrade source for the core features namespace that supplies only its prefixed namespace and its
 * schema location. It lists no bean classes and no features needing upgrade, returns null from
 * convertFeatureBean and leaves elements untouched in upgradeFeature.
 */
package com.bradato.commandline.config;

import com.bradato.sdk.BradatoException;

import java.util.Collections;
import java.util.List;

import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.Node;

public class CoreConfigurationUpgradeSource implements ConfigurationUpgradeSource {

    public static final String prefix = "f";
    public static final String schemaLocation = "http://www.bradato.com/configuration/features/coreFeatures.xsd";

    public static final Namespace ns = new Namespace(prefix, "http://www.bradato.com/configuration/features/core");


    @Override
    public String schemaLocation() {
        return schemaLocation;
    }

    @Override
    public List<String> convertibleFeatureBeanClasses() {
        return Collections.emptyList();
    }


    @Override
    public Element convertFeatureBean(Element el, String clazz, List<Node> props) throws BradatoException {
        // No class is listed by convertibleFeatureBeanClasses, and this returns null for any
        // input.
        return null;
    }

    @Override
    public List<String> featuresRequiringUpgrade() {
        return Collections.emptyList();
    }

    @Override
    public void upgradeFeature(Element el) {
    }

    @Override
    public Namespace namespace() {
        return ns;
    }

}
