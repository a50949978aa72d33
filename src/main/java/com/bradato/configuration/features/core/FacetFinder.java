/*
 * Binds the facet finder feature: the index and component it targets as attributes and an optional
 * queryProcessing element. That element holds one optional where element, an InsertionPoint, so
 * reading the position takes two nullable steps, isSetQueryProcessing and then isSetWhere on the
 * result. Name, enabled flag and dependencies come from SystemFeature.
 */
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
 * Finds the facets that suit a query, for an index.
 */
@XmlRootElement(name = "facetFinder")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "facetFinder")
public class FacetFinder extends SystemFeature {

    private static final long serialVersionUID = 1L;

    @XmlAttribute(name = "index")
    private String index;

    @XmlAttribute(name = "component")
    private String component;

    /**
     * Null when the element is absent; the getter then returns null, not an empty object.
     */
    @XmlElement(name = "queryProcessing")
    private QueryProcessing queryProcessing;

    public String getIndex() {
        return index;
    }

    public String getComponent() {
        return component;
    }

    public QueryProcessing getQueryProcessing() {
        return queryProcessing;
    }

    public boolean isSetQueryProcessing() {
        return queryProcessing != null;
    }

    /**
     * Where the facet finder is put in the query processing.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "queryProcessing")
    public static class QueryProcessing extends ModelBean {

        private static final long serialVersionUID = 1L;

        /**
         * Bound from a where child element; null when that element is absent.
         */
        @XmlElement(name = "where")
        private InsertionPoint where;

        public InsertionPoint getWhere() {
            return where;
        }

        /**
         * True only when a where element was read, so callers check this before using getWhere.
         */
        public boolean isSetWhere() {
            return where != null;
        }
    }
}
