package com.bradato.sdk.search.relevancy;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A linear relevancy model: a weight for each feature name, with the versioning and training
 * settings of the model. A model is named by its base name alone (the published version) or by
 * "name#version".
 */
public class RelevancyModel implements Serializable, Cloneable, Comparable<RelevancyModel>,
    Iterable<RelevancyModel.FeatureWeight> {

    private static final long serialVersionUID = 1L;

    /** Where a model comes from and how far its training went. */
    public enum Source {
        /** Defined in the configuration. */
        STATIC,
        /** Added at run time. */
        DYNAMIC,
        /** Being trained. */
        TRAINING,
        /** Trained. */
        TRAINED,
        /** Training failed. */
        FAILED
    }

    /** One weight of the model. */
    public static final class FeatureWeight {
        private final String feature;
        private final float weight;

        public FeatureWeight(String feature, float weight) {
            this.feature = feature;
            this.weight = weight;
        }

        public String getFeature() {
            return feature;
        }

        public float getWeight() {
            return weight;
        }
    }

    /**
     * Any '#' in a name marks a version, so a base name must not contain one.
     */
    private static final char VERSION_SEPARATOR = '#';

    private final String name;
    private long version;
    private Source source = Source.DYNAMIC;
    private long lastModified;
    private double accuracy;
    private LinkedHashMap<String, Float> weights = new LinkedHashMap<String, Float>();
    private LinkedHashMap<String, String> options = new LinkedHashMap<String, String>();
    private Set<String> featureWhitelist;
    private Set<String> featureBlacklist;
    private Set<String> signalTypes;
    private int maxHistory;
    private long maxSignalAge;
    private double publishThreshold;

    public RelevancyModel(String name) {
        this.name = name;
    }

    /** True when the name has no version part. */
    public static boolean isBaseName(String name) {
        // Looks for any '#', while the two methods below split at the last one: "a#b#2" is not a
        // base name, its base is "a#b" and its version 2.
        return name.indexOf(VERSION_SEPARATOR) < 0;
    }

    /** The name without its version part. */
    public static String getBaseName(String name) {
        // With several '#', everything before the last one is the base, e.g. "a#b#2" gives "a#b".
        int i = name.lastIndexOf(VERSION_SEPARATOR);
        return i < 0 ? name : name.substring(0, i);
    }

    /**
     * The version part of a name; 0 for a base name.
     *
     * @throws NumberFormatException if the version part is not a number
     */
    public static long getVersion(String name) {
        int i = name.lastIndexOf(VERSION_SEPARATOR);
        // "news#12" gives 12 and "news#-1" gives -1; "news#" and "news#x" throw
        // NumberFormatException, since the empty or non-numeric part is parsed.
        return i < 0 ? 0 : Long.parseLong(name.substring(i + 1));
    }

    public String getName() {
        return name;
    }

    public long getVersion() {
        return version;
    }

    public void setVersion(long version) {
        this.version = version;
    }

    public Source getSource() {
        return source;
    }

    public void setSource(Source source) {
        this.source = source;
    }

    public long getLastModified() {
        return lastModified;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    /** How well the model ranks the signals it was tested on, from 0 to 1. */
    public double getAccuracy() {
        return accuracy;
    }

    public void setAccuracy(double accuracy) {
        this.accuracy = accuracy;
    }

    /** The weights by feature name (a live map). */
    public Map<String, Float> getWeights() {
        return weights;
    }

    /** Replaces the weights; null leaves none. */
    public void setWeights(Map<String, Float> weights) {
        // Copies the map, so later changes to the caller's map do not reach the model; the copy
        // keeps the caller's iteration order.
        this.weights = weights != null ? new LinkedHashMap<String, Float>(weights) : new LinkedHashMap<String, Float>();
    }

    public void addWeight(String feature, float weight) {
        // Replaces any weight for the same feature; the feature keeps its first place in the
        // order.
        weights.put(feature, Float.valueOf(weight));
    }

    @Override
    public Iterator<FeatureWeight> iterator() {
        // A snapshot: removing through the iterator, or changing weights afterwards, does not
        // touch it. A feature mapped to null throws NullPointerException when unboxed here.
        List<FeatureWeight> list = new ArrayList<FeatureWeight>(weights.size());
        for (Map.Entry<String, Float> e : weights.entrySet()) {
            list.add(new FeatureWeight(e.getKey(), e.getValue().floatValue()));
        }
        return list.iterator();
    }

    public String getOption(String name) {
        return options.get(name);
    }

    /** Sets a training option or note; null removes it. */
    public void setOption(String name, String value) {
        if (value != null) {
            options.put(name, value);
        } else {
            options.remove(name);
        }
    }

    public Map<String, String> getOptions() {
        return options;
    }

    /** The only features training may use, or null for all. */
    public Set<String> getFeatureWhitelist() {
        return featureWhitelist;
    }

    public void setFeatureWhitelist(Set<String> featureWhitelist) {
        this.featureWhitelist = featureWhitelist;
    }

    /** Features training must not use, or null. */
    public Set<String> getFeatureBlacklist() {
        return featureBlacklist;
    }

    public void setFeatureBlacklist(Set<String> featureBlacklist) {
        this.featureBlacklist = featureBlacklist;
    }

    /** The signal types training reads, or null for all. */
    public Set<String> getSignalTypes() {
        return signalTypes;
    }

    public void setSignalTypes(Set<String> signalTypes) {
        this.signalTypes = signalTypes;
    }

    /** How many trained and failed versions to keep; 0 keeps all. */
    public int getMaxHistory() {
        return maxHistory;
    }

    public void setMaxHistory(int maxHistory) {
        this.maxHistory = maxHistory;
    }

    /** The age in milliseconds of the oldest signal training reads; 0 for no limit. */
    public long getMaxSignalAge() {
        return maxSignalAge;
    }

    public void setMaxSignalAge(long maxSignalAge) {
        this.maxSignalAge = maxSignalAge;
    }

    /** The accuracy at which a trained model is published; 0 never publishes. */
    public double getPublishThreshold() {
        return publishThreshold;
    }

    public void setPublishThreshold(double publishThreshold) {
        this.publishThreshold = publishThreshold;
    }

    /** A copy with its own weights, options and sets. */
    @Override
    public RelevancyModel clone() {
        try {
            // Copies the scalar fields and shares the final name; the collections are replaced
            // below so that changes to the clone never reach this model.
            RelevancyModel clone = (RelevancyModel) super.clone();
            clone.weights = new LinkedHashMap<String, Float>(weights);
            clone.options = new LinkedHashMap<String, String>(options);
            clone.featureWhitelist = featureWhitelist != null ? new LinkedHashSet<String>(featureWhitelist) : null;
            clone.featureBlacklist = featureBlacklist != null ? new LinkedHashSet<String>(featureBlacklist) : null;
            clone.signalTypes = signalTypes != null ? new LinkedHashSet<String>(signalTypes) : null;
            return clone;
        } catch (CloneNotSupportedException e) {
            // Cannot happen, since the class implements Cloneable.
            throw new IllegalStateException(e);
        }
    }

    /** By name, ignoring case, then by version. */
    @Override
    public int compareTo(RelevancyModel other) {
        // Two models named "News#2" and "news#2" compare as 0 although they are different objects,
        // so a sorted set or map keeps only one of them.
        int cmp = String.CASE_INSENSITIVE_ORDER.compare(name, other.name);
        return cmp != 0 ? cmp : Long.compare(version, other.version);
    }

    @Override
    public String toString() {
        // Always appends the version, even 0, e.g. "news#0 (DYNAMIC) {title=1.5}".
        return name + VERSION_SEPARATOR + version + " (" + source + ") " + weights;
    }
}
