package com.bradato.sdk.search.facet;

import com.bradato.sdk.util.BaseTypesMap;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * The buckets of one facet, with the total count over all values (also those not returned), the
 * time spent, optional statistics and attributes (such as "date.tz", the time zone of date
 * buckets).
 */
public class FacetResponse implements Serializable, Iterable<FacetBucket> {

    private static final long serialVersionUID = 1L;

    private final String name;
    private String displayName;
    private String field;
    /**
     * Callers get this list itself from getBuckets, so changes made through it change this
     * response.
     */
    private ArrayList<FacetBucket> buckets = new ArrayList<FacetBucket>();
    private long totalCount;
    private long facetTime;
    private FacetStatistics statistics;
    private BaseTypesMap<String, Object> attributes;

    public FacetResponse(String name) {
        this(name, null);
    }

    public FacetResponse(String name, String displayName) {
        this.name = name;
        this.displayName = displayName;
    }

    public String getName() {
        return name;
    }

    /** The name to show, such as the field's display name; the name when not set. */
    public String getDisplayName() {
        // A null display name falls back to the name, so this returns null only when the name is
        // null.
        return displayName != null ? displayName : name;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getField() {
        return field;
    }

    public void setField(String field) {
        this.field = field;
    }

    public void add(FacetBucket bucket) {
        buckets.add(bucket);
    }

    public void addAll(Collection<FacetBucket> values) {
        buckets.addAll(values);
    }

    public void clear() {
        buckets.clear();
    }

    /**
     * This is the live list, not a copy: adding to or sorting it changes what iteration and
     * toString see.
     */
    public ArrayList<FacetBucket> getBuckets() {
        return buckets;
    }

    /** Replaces the buckets; null leaves none. */
    public void setBuckets(List<FacetBucket> buckets) {
        // The argument is copied, so later changes to it do not reach this response. Null gives an
        // empty list, so iteration never meets a null list.
        this.buckets = (buckets != null) ? new ArrayList<FacetBucket>(buckets) : new ArrayList<FacetBucket>();
    }

    @Override
    public Iterator<FacetBucket> iterator() {
        return buckets.iterator();
    }

    public long getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(long totalCount) {
        this.totalCount = totalCount;
    }

    /** Milliseconds spent on the facet. */
    public long getFacetTime() {
        return facetTime;
    }

    public void setFacetTime(long facetTime) {
        this.facetTime = facetTime;
    }

    public FacetStatistics getStatistics() {
        return statistics;
    }

    public void setStatistics(FacetStatistics statistics) {
        this.statistics = statistics;
    }

    /** The attributes, or null when none was set. */
    public BaseTypesMap<String, Object> getAttributes() {
        return attributes;
    }

    public void setAttributes(BaseTypesMap<String, Object> attributes) {
        this.attributes = attributes;
    }

    public Object getAttribute(String name) {
        // Without a map every name reads as null, and no map is created just for reading.
        return attributes != null ? attributes.get(name) : null;
    }

    public void setAttribute(String name, Object value) {
        // The map is created on the first set only, so getAttributes stays null for responses that
        // never set one.
        if (attributes == null) {
            attributes = new BaseTypesMap<String, Object>();
        }
        attributes.put(name, value);
    }

    @Override
    public String toString() {
        // For example "color" followed by the bucket list in brackets.
        return name + buckets;
    }
}
