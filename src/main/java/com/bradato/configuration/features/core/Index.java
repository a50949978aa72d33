/*
 * Binds the index feature: schema and engine class as attributes, single optional elements for
 * memory, storage, partition set, writer and searchers, and lists of content and query
 * dispatchers, each under its own wrapper. Every single element has a getter and an isSet check
 * that is true only when it is non-null. Storage, partition set, writer and searchers also have
 * setters, so code can fill or replace them after binding. The two dispatcher lists use the same
 * dispatcher element name and are told apart only by their wrapper.
 */
package com.bradato.configuration.features.core;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import com.bradato.configuration.features.base.SystemFeature;

/**
 * The index feature: an index with its schema, partitions, writers, searchers, storage, memory and
 * dispatchers.
 */
@XmlRootElement(name = "index")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "index")
public class Index extends SystemFeature {

    private static final long serialVersionUID = 1L;

    /**
     * Null when absent; isSetSchema tells callers whether the attribute was given.
     */
    @XmlAttribute(name = "schema")
    private String schema;

    @XmlAttribute(name = "engineClass")
    private String engineClass;

    @XmlElement(name = "memory")
    private IndexMemory memory;

    @XmlElement(name = "storage")
    private IndexStorageModel storage;

    @XmlElement(name = "partitionSet")
    private PartitionSet partitionSet;

    @XmlElement(name = "writer")
    private IndexWriterModel writer;

    @XmlElement(name = "searchers")
    private IndexSearchersModel searchers;

    /**
     * Both wrappers hold elements named dispatcher, and the wrapper decides the list, e.g. a
     * dispatcher inside queryDispatchers lands only in queryDispatchers.
     */
    @XmlElementWrapper(name = "contentDispatchers")
    @XmlElement(name = "dispatcher")
    private List<DispatcherModel> contentDispatchers;

    @XmlElementWrapper(name = "queryDispatchers")
    @XmlElement(name = "dispatcher")
    private List<DispatcherModel> queryDispatchers;

    public String getSchema() {
        return schema;
    }

    public boolean isSetSchema() {
        return schema != null;
    }

    public String getEngineClass() {
        return engineClass;
    }

    public boolean isSetEngineClass() {
        return engineClass != null;
    }

    public IndexMemory getMemory() {
        return memory;
    }

    public boolean isSetMemory() {
        return memory != null;
    }

    public IndexStorageModel getStorage() {
        return storage;
    }

    /**
     * Passing null makes isSetStorage false again; the same holds for the other setters.
     */
    public void setStorage(IndexStorageModel storage) {
        this.storage = storage;
    }

    public boolean isSetStorage() {
        return storage != null;
    }

    public PartitionSet getPartitionSet() {
        return partitionSet;
    }

    public void setPartitionSet(PartitionSet partitionSet) {
        this.partitionSet = partitionSet;
    }

    public boolean isSetPartitionSet() {
        return partitionSet != null;
    }

    public IndexWriterModel getWriter() {
        return writer;
    }

    public void setWriter(IndexWriterModel writer) {
        this.writer = writer;
    }

    public boolean isSetWriter() {
        return writer != null;
    }

    public IndexSearchersModel getSearchers() {
        return searchers;
    }

    public void setSearchers(IndexSearchersModel searchers) {
        this.searchers = searchers;
    }

    public boolean isSetSearchers() {
        return searchers != null;
    }

    /** @return the live list, made on first use */
    public List<DispatcherModel> getContentDispatchers() {
        // Made on first call and returned live, so adding a DispatcherModel to the result adds it
        // to this index.
        if (contentDispatchers == null) {
            contentDispatchers = new ArrayList<DispatcherModel>();
        }
        return contentDispatchers;
    }

    /**
     * False for both a null and an empty list, so calling getContentDispatchers alone does not
     * make this true.
     */
    public boolean isSetContentDispatchers() {
        return contentDispatchers != null && !contentDispatchers.isEmpty();
    }

    /** @return the live list, made on first use */
    public List<DispatcherModel> getQueryDispatchers() {
        if (queryDispatchers == null) {
            queryDispatchers = new ArrayList<DispatcherModel>();
        }
        return queryDispatchers;
    }

    /**
     * Same rule as isSetContentDispatchers: an empty query dispatcher list counts as not set.
     */
    public boolean isSetQueryDispatchers() {
        return queryDispatchers != null && !queryDispatchers.isEmpty();
    }
}
