package com.bradato.commandline.config;

import org.dom4j.Element;

/**
 * Indicates that the upgradeSource has a need for working with the DOM directly.
 */
public interface DomAwareUpgradeSource {

    /**
     * Gives the source the root element of the configuration DOM before it works on it.
     */
    public void setRootElement(Element rootElement);

}
