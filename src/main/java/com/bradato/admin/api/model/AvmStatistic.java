/*
 * Holds the figures of one in-memory transport queue as a Java-serializable bean with plain
 * getters and setters. Nothing here updates the figures or keeps them consistent with one another.
 */
package com.bradato.admin.api.model;

import java.io.Serializable;

/**
 * The state of one queue of the in-memory (avm) transport.
 */
public class AvmStatistic implements Serializable {
    /**
     * The fixed id keeps streams readable across field changes. Added fields read back as their
     * defaults.
     */
    private static final long serialVersionUID = 1L;

    private String name;
    private long adds;
    /**
     * A float, so it can hold fractional averages such as 2.5, while the sizes below are whole
     * ints.
     */
    private float averageSize;
    /**
     * Nothing checks that currentSize stays within largestSize or maximumAllowedSize. Each is
     * stored as given.
     */
    private int currentSize;
    private int largestSize;
    private int maximumAllowedSize;
    private long forcedSize;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** @return how many messages were added to the queue */
    public long getAdds() {
        return adds;
    }

    public void setAdds(long adds) {
        this.adds = adds;
    }

    public float getAverageSize() {
        return averageSize;
    }

    public void setAverageSize(float averageSize) {
        this.averageSize = averageSize;
    }

    public int getCurrentSize() {
        return currentSize;
    }

    public void setCurrentSize(int currentSize) {
        this.currentSize = currentSize;
    }

    public int getLargestSize() {
        return largestSize;
    }

    public void setLargestSize(int largestSize) {
        this.largestSize = largestSize;
    }

    public int getMaximumAllowedSize() {
        return maximumAllowedSize;
    }

    public void setMaximumAllowedSize(int maximumAllowedSize) {
        this.maximumAllowedSize = maximumAllowedSize;
    }

    /** @return how many messages were added beyond the maximum size */
    public long getForcedSize() {
        return forcedSize;
    }

    public void setForcedSize(long forcedSize) {
        this.forcedSize = forcedSize;
    }
}
