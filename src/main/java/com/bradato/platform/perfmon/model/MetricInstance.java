package com.bradato.platform.perfmon.model;

import java.io.Serializable;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

/**
 * A metric for one set of dimension values (host, node, path, workflow, ...; see
 * {@link MetricGuiHelper.InstanceDimension}). Two instances are the same when they have the same
 * metric name and dimensions; the performance monitor gives each such instance an id.
 */
public class MetricInstance implements Serializable {

    private static final long serialVersionUID = 1L;

    private long id = -1L;
    private Metric metric;
    /**
     * A TreeMap, so dimensions iterate sorted by name and toString is the same whatever order
     * putDimension was called in. A null name is rejected.
     */
    private final TreeMap<String, String> dimensions = new TreeMap<String, String>();
    private Double constantValue;

    /** @return the id the performance monitor gave the instance, -1 before it is registered */
    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public Metric getMetric() {
        return metric;
    }

    public void setMetric(Metric metric) {
        this.metric = metric;
    }

    public void putDimension(String name, String value) {
        // A repeated name replaces the earlier value.
        dimensions.put(name, value);
    }

    /** @return the dimensions, sorted by name; not modifiable */
    public Map<String, String> getDimensions() {
        return Collections.unmodifiableMap(dimensions);
    }

    /** @return the value of an instance whose value never changes, else null */
    public Double getConstantValue() {
        return constantValue;
    }

    public void setConstantValue(Double constantValue) {
        this.constantValue = constantValue;
    }

    private String name() {
        return metric == null ? null : metric.getName();
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof MetricInstance)) {
            return false;
        }
        MetricInstance o = (MetricInstance) obj;
        // Compares the metric by name only and ignores id and constantValue, so an instance
        // without an id equals one that has been given an id.
        return Objects.equals(name(), o.name()) && dimensions.equals(o.dimensions);
    }

    @Override
    public int hashCode() {
        // Hashes the same two parts that equals compares.
        return Objects.hashCode(name()) * 31 + dimensions.hashCode();
    }

    @Override
    public String toString() {
        return name() + dimensions;
    }
}
