package com.bradato.platform.perfmon.model;

import java.io.Serializable;
import java.util.Objects;

/**
 * What a metric measures: its name, description, subsystem, units, kind and how often it should
 * be sampled. A {@link MetricInstance} is the metric for one set of dimension values.
 */
public class Metric implements Serializable, Cloneable {

    private static final long serialVersionUID = 1L;

    /** The kind of values a metric has. */
    public enum Type {
        /** A value as it is at the moment, such as memory in use. */
        COUNT,
        /** A running total that only grows while the process runs; rates are derived from it. */
        TREND,
        /**
         * A running total kept by every node for the same instance (the instance carries no node
         * dimension): the values of the nodes are added up.
         */
        COMBINEDTREND
    }

    private String name;
    private String description;
    private String subsystem;
    private String units;
    private Type type = Type.COUNT;
    private long desiredSampleInterval = 0L;
    private boolean hostSpecific = false;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /** @return the part of the system measured, such as Hardware, Process or Ingestion */
    public String getSubsystem() {
        return subsystem;
    }

    public void setSubsystem(String subsystem) {
        this.subsystem = subsystem;
    }

    public String getUnits() {
        return units;
    }

    public void setUnits(String units) {
        this.units = units;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    /** @return milliseconds between samples; 0 leaves it to the monitor */
    public long getDesiredSampleInterval() {
        return desiredSampleInterval;
    }

    public void setDesiredSampleInterval(long desiredSampleInterval) {
        this.desiredSampleInterval = desiredSampleInterval;
    }

    /** @return true when the metric measures the host rather than a process */
    public boolean isHostSpecific() {
        return hostSpecific;
    }

    public void setHostSpecific(boolean hostSpecific) {
        this.hostSpecific = hostSpecific;
    }

    @Override
    public Metric clone() {
        try {
            // This is a shallow copy. Every field is a String, an enum or a primitive, so the copy
            // shares nothing that can change.
            return (Metric) super.clone();
        } catch (CloneNotSupportedException e) {
            // Cannot happen while the class implements Cloneable.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Metric)) {
            return false;
        }
        Metric o = (Metric) obj;
        // Compares every field, so two metrics of one name with different descriptions or
        // intervals are not equal.
        return Objects.equals(name, o.name) && Objects.equals(description, o.description) && Objects.equals(subsystem, o.subsystem)
            && Objects.equals(units, o.units) && type == o.type && desiredSampleInterval == o.desiredSampleInterval
            && hostSpecific == o.hostSpecific;
    }

    @Override
    public int hashCode() {
        // Hashes name, units and type, a subset of what equals compares, so equal metrics always
        // hash alike.
        return Objects.hash(name, units, type);
    }

    @Override
    public String toString() {
        // E.g. "heapUsed (MB)", or just the name when units is null.
        return name + (units == null ? "" : " (" + units + ")");
    }
}
