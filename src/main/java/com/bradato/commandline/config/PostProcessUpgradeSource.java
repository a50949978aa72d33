package com.bradato.commandline.config;

import org.dom4j.Element;

/**
 * Indicates that the upgradeSource has a need to do work on the entire tree
 */
public interface PostProcessUpgradeSource {

    /**
     * Receives the root of the whole configuration tree for changes across it.
     */
    public void postProcess(Element root);

}
