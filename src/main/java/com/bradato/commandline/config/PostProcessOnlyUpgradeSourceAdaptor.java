package com.bradato.commandline.config;

import com.bradato.sdk.BradatoException;

import java.util.Collections;
import java.util.List;

import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.Node;

/**
 * A trivial base implementation of {@link ConfigurationUpgradeSource} for inheritors that will do their work directly on the
 * DOM element in {@link #postProcess(Element)}
 */
public abstract class PostProcessOnlyUpgradeSourceAdaptor implements ConfigurationUpgradeSource, PostProcessUpgradeSource {

    /** subclasses should override and do their work directly on the element */
    @Override
    public abstract void postProcess(Element root);


    /**
     * Returns null since these sources add no namespace of their own.
     */
    @Override
    public Namespace namespace() {
        return null;
    }


    @Override
    public String schemaLocation() {
        // Null for the same reason: no schema to register.
        return null;
    }

    @Override
    public List<String> convertibleFeatureBeanClasses() {
        return Collections.emptyList();
    }


    /**
     * No bean classes are declared convertible, so this is not expected to produce a result.
     */
    @Override
    public Element convertFeatureBean(Element el, String clazz, List<Node> props) throws BradatoException {
        return null;
    }


    @Override
    public List<String> featuresRequiringUpgrade() {
        return Collections.emptyList();
    }


    /**
     * No features are listed as needing upgrade, so there is nothing to do per feature.
     */
    @Override
    public void upgradeFeature(Element el) {
    }
}
