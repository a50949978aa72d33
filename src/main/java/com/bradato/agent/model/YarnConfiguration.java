package com.bradato.agent.model;

import org.dom4j.Element;

/**
 * The YARN settings of the cluster.
 */
public class YarnConfiguration extends HadoopServiceConfiguration {

    private static final long serialVersionUID = 1L;

    /**
     * @param elem the topology's <code>yarn</code> element
     * @param cfg the settings read so far, or null
     * @return cfg, or a new configuration when it is null, with the element's properties added
     */
    public static YarnConfiguration fromElement(Element elem, YarnConfiguration cfg) {
        return read(elem, cfg == null ? new YarnConfiguration() : cfg);
    }
}
