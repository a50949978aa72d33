package com.bradato.agent.model;

import org.dom4j.Element;

/**
 * The HDFS settings of the cluster.
 */
public class HDFSConfiguration extends HadoopServiceConfiguration {

    private static final long serialVersionUID = 1L;

    /**
     * @param elem the topology's <code>hdfs</code> element
     * @param cfg the settings read so far, or null
     * @return cfg, or a new configuration when it is null, with the element's properties added
     */
    public static HDFSConfiguration fromElement(Element elem, HDFSConfiguration cfg) {
        // cfg is filled in place and returned. Reading several elements into one configuration
        // merges them, and a repeated name takes the later value.
        return read(elem, cfg == null ? new HDFSConfiguration() : cfg);
    }
}
