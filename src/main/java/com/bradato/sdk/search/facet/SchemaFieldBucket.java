package com.bradato.sdk.search.facet;

/**
 * A bucket of a schema facet: a field, the documents holding it and the number of its values.
 */
public class SchemaFieldBucket extends FacetBucket {

    private static final long serialVersionUID = 1L;

    private final String field;
    /**
     * The value count can be set after construction, for example when merging. The field cannot.
     */
    private long valueCount;

    public SchemaFieldBucket(String field, long count, long valueCount) {
        super(count);
        this.field = field;
        this.valueCount = valueCount;
    }

    @Override
    public String getLabel() {
        return field;
    }

    public long getValueCount() {
        return valueCount;
    }

    public void setValueCount(long valueCount) {
        this.valueCount = valueCount;
    }

    @Override
    public Comparable<?> getSortValue() {
        // Buckets sort by field name, whatever their counts.
        return field;
    }
}
