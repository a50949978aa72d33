package com.bradato.sdk.search.facet;

import com.bradato.sdk.schema.SchemaField;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Facets the schema itself: one bucket per field present in the matching documents. Fields can be
 * restricted by name, by type, or by what they support (indexed, stored, facet, sort; all by
 * default). Buckets count documents holding the field, or with count values their values; with
 * count buckets set off (and values off) a field counts once when present.
 */
public class SchemaFacetRequest extends FacetRequest {

    private static final long serialVersionUID = 1L;

    /**
     * This is both the default facet name and the field faceted on.
     */
    public static final String FIELD = ".fields";

    /**
     * The set keeps the order in which names were added and drops duplicate names. getSchemaFields
     * returns it live, so callers restrict fields by adding to it.
     */
    private final LinkedHashSet<String> schemaFields = new LinkedHashSet<String>();
    /**
     * A list returned live, so callers add types to it. The same type may appear twice.
     */
    private final ArrayList<SchemaField.Type> schemaTypes = new ArrayList<SchemaField.Type>();
    private boolean countValues;
    /**
     * Counting buckets is on by default. Only with it and countValues both off does a field count
     * once.
     */
    private boolean countBuckets = true;
    /**
     * All four kinds are included by default, so every field is reported until one is switched
     * off.
     */
    private boolean indexedFields = true;
    private boolean storedFields = true;
    private boolean facetFields = true;
    private boolean sortFields = true;
    /**
     * False by default: the indexed fields are reported.
     */
    private boolean realTimeFields;

    public SchemaFacetRequest() {
        this(FIELD);
    }

    public SchemaFacetRequest(String name) {
        // The name may differ, but the field is always FIELD.
        super(name, FIELD);
    }

    /** Only these fields are reported; empty for all. */
    public Set<String> getSchemaFields() {
        return schemaFields;
    }

    /** Only fields of these types are reported; empty for all. */
    public List<SchemaField.Type> getSchemaTypes() {
        return schemaTypes;
    }

    public boolean isCountValues() {
        return countValues;
    }

    public void setCountValues(boolean countValues) {
        this.countValues = countValues;
    }

    public boolean isCountBuckets() {
        return countBuckets;
    }

    public void setCountBuckets(boolean countBuckets) {
        this.countBuckets = countBuckets;
    }

    public boolean isIndexedFields() {
        return indexedFields;
    }

    public void setIndexedFields(boolean indexedFields) {
        this.indexedFields = indexedFields;
    }

    public boolean isStoredFields() {
        return storedFields;
    }

    public void setStoredFields(boolean storedFields) {
        this.storedFields = storedFields;
    }

    public boolean isFacetFields() {
        return facetFields;
    }

    public void setFacetFields(boolean facetFields) {
        this.facetFields = facetFields;
    }

    public boolean isSortFields() {
        return sortFields;
    }

    public void setSortFields(boolean sortFields) {
        this.sortFields = sortFields;
    }

    /** True to report the real-time fields rather than the indexed ones. */
    public boolean isRealTimeFields() {
        return realTimeFields;
    }

    public void setRealTimeFields(boolean realTimeFields) {
        this.realTimeFields = realTimeFields;
    }
}
