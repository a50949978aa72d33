package com.bradato.configuration.features.core;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import com.bradato.configuration.features.base.ModelBean;
import com.bradato.configuration.features.base.SystemFeature;

/**
 * Warms the searchers of an index with the queries of a file.
 */
@XmlRootElement(name = "autowarm")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "autowarm")
public class Autowarm extends SystemFeature {

    private static final long serialVersionUID = 1L;

    /**
     * There are no setters. The index, workflow and query file are read from the XML only and are
     * null when their attribute is absent.
     */
    @XmlAttribute(name = "index")
    private String index;

    @XmlAttribute(name = "queryCompileWorkflow")
    private String queryCompileWorkflow;

    @XmlAttribute(name = "queryFile")
    private String queryFile;

    /**
     * Null when the element is absent. isSetWarming tells that apart from an empty warming
     * element, though either way every engine is warmed.
     */
    @XmlElement(name = "warming")
    private Warming warming;

    public String getIndex() {
        return index;
    }

    public String getQueryCompileWorkflow() {
        return queryCompileWorkflow;
    }

    public String getQueryFile() {
        return queryFile;
    }

    public Warming getWarming() {
        return warming;
    }

    public boolean isSetWarming() {
        return warming != null;
    }

    /**
     * Which engines are warmed; each is warmed unless turned off.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "warming")
    public static class Warming extends ModelBean {

        private static final long serialVersionUID = 1L;

        /**
         * Each flag is a Boolean so a missing attribute stays null. The getters read null as true,
         * so only an explicit false stops warming of that engine.
         */
        @XmlAttribute(name = "writers")
        private Boolean writers;

        @XmlAttribute(name = "masters")
        private Boolean masters;

        @XmlAttribute(name = "observers")
        private Boolean observers;

        @XmlAttribute(name = "shares")
        private Boolean shares;

        /** @return the value, true when not set */
        public boolean isWriters() {
            // Unboxes only when set, so a missing attribute never throws.
            return writers == null ? true : writers;
        }

        /** @return the value, true when not set */
        public boolean isMasters() {
            return masters == null ? true : masters;
        }

        /** @return the value, true when not set */
        public boolean isObservers() {
            return observers == null ? true : observers;
        }

        /** @return the value, true when not set */
        public boolean isShares() {
            return shares == null ? true : shares;
        }
    }
}
