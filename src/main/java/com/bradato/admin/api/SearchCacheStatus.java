/*
 * Holds the usage counters of one search cache as a Java-serializable bean with plain getters and
 * setters. No value is checked, and no ratio is derived.
 */
package com.bradato.admin.api;

import java.io.Serializable;

/**
 * The use of a search cache of an engine.
 */
public class SearchCacheStatus implements Serializable {
    private static final long serialVersionUID = 1L;

    private long capacity;
    private long lookups;
    /**
     * No hit ratio is stored. A caller dividing hits by lookups must guard against 0 lookups; for
     * example, 30 hits over 120 lookups gives 0.25.
     */
    private long hits;
    private long inserts;
    /**
     * An int, unlike the long counters around it.
     */
    private int autowarmCount;
    /**
     * The unit of both autowarm times is set by whoever fills the bean, not by this class.
     */
    private long autowarmTime;
    private long lastAutowarmTime;

    public long getCapacity() {
        return capacity;
    }

    public void setCapacity(long capacity) {
        this.capacity = capacity;
    }

    public long getLookups() {
        return lookups;
    }

    public void setLookups(long lookups) {
        this.lookups = lookups;
    }

    public long getHits() {
        return hits;
    }

    public void setHits(long hits) {
        this.hits = hits;
    }

    public long getInserts() {
        return inserts;
    }

    public void setInserts(long inserts) {
        this.inserts = inserts;
    }

    public int getAutowarmCount() {
        return autowarmCount;
    }

    public void setAutowarmCount(int autowarmCount) {
        this.autowarmCount = autowarmCount;
    }

    public long getAutowarmTime() {
        return autowarmTime;
    }

    public void setAutowarmTime(long autowarmTime) {
        this.autowarmTime = autowarmTime;
    }

    public long getLastAutowarmTime() {
        return lastAutowarmTime;
    }

    public void setLastAutowarmTime(long lastAutowarmTime) {
        this.lastAutowarmTime = lastAutowarmTime;
    }


}
