package com.bradato.sdk.search.facet;

import com.bradato.sdk.schema.SchemaField;
import com.bradato.sdk.search.Sort;
import com.bradato.sdk.search.fields.FieldExpression;
import com.bradato.sdk.search.fields.StoredField;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Asks for the values of a field, or of a field expression, with the number of matching documents
 * for each value (a bucket). Unset limits are null ("raw") and fall back to the defaults, or to
 * the schema field's facet properties ({@link #setDefaults(SchemaField)}). A negative maximum
 * bucket count means no limit.
 */
public class FacetRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final int DEFAULT_MAX_BUCKETS = 10;
    public static final int DEFAULT_MIN_BUCKET_COUNT = 1;
    /**
     * 64 MiB, that is 67,108,864 bytes.
     */
    public static final long DEFAULT_MAX_MEMORY_USAGE = 64L * 1024 * 1024;

    /** What buckets are ordered by. */
    public enum SortBy {
        /** The document count, then the value. */
        COUNT,
        /** The value (the label). */
        VALUE
    }

    private final String name;
    private final String field;
    private FieldExpression fieldExpression;
    private Integer maxBuckets;
    private Integer minBucketCount;
    private Integer distributedMaxBuckets;
    private Integer distributedMinBucketCount;
    private SortBy sortBy = SortBy.COUNT;
    /**
     * By default buckets are sorted by count, highest first, and equal counts by value ascending.
     */
    private Sort.SortOrder primarySortOrder = Sort.SortOrder.DESCENDING;
    private Sort.SortOrder secondarySortOrder = Sort.SortOrder.ASCENDING;
    private boolean calculateStatistics;
    private boolean facetFinder;
    private boolean facetTokens;
    private ShallowMode shallowMode = ShallowMode.POPULATION;
    private long maxMemoryUsage = DEFAULT_MAX_MEMORY_USAGE;

    /** Facets a field; the facet is named after it. */
    public FacetRequest(String field) {
        // The name equals the field, so toString shows the field only once.
        this(field, field);
    }

    public FacetRequest(String name, String field) {
        this.name = name;
        this.field = field;
    }

    /** Facets a field expression; the facet is named after its alias, or its text. */
    public FacetRequest(FieldExpression fieldExpression) {
        // The expression must not be null. Its text is used as the field, and as the name when it
        // has no alias.
        this(fieldExpression.getAlias() != null ? fieldExpression.getAlias() : fieldExpression.toString(),
            fieldExpression.toString());
        this.fieldExpression = fieldExpression;
    }

    public String getName() {
        return name;
    }

    public String getField() {
        return field;
    }

    /** The expression faceted; for a plain field, that stored field. */
    public FieldExpression getFieldExpression() {
        // For a plain field a new StoredField is made on each call.
        return fieldExpression != null ? fieldExpression : new StoredField(field);
    }

    public int getMaxBuckets() {
        // 10 when unset. A negative value set here is returned as is and means no limit.
        return maxBuckets != null ? maxBuckets.intValue() : DEFAULT_MAX_BUCKETS;
    }

    public Integer getRawMaxBuckets() {
        return maxBuckets;
    }

    public void setMaxBuckets(Integer maxBuckets) {
        this.maxBuckets = maxBuckets;
    }

    /** Buckets with fewer documents are left out. */
    public int getMinBucketCount() {
        return minBucketCount != null ? minBucketCount.intValue() : DEFAULT_MIN_BUCKET_COUNT;
    }

    public Integer getRawMinBucketCount() {
        return minBucketCount;
    }

    public void setMinBucketCount(Integer minBucketCount) {
        this.minBucketCount = minBucketCount;
    }

    /**
     * How many buckets each partition returns when a facet is merged over several partitions;
     * the maximum bucket count when not set.
     */
    public int getDistributedMaxBuckets() {
        // Falls back to the resolved maximum. With maxBuckets 20 and this unset it is 20, with
        // both unset it is 10.
        return distributedMaxBuckets != null ? distributedMaxBuckets.intValue() : getMaxBuckets();
    }

    public Integer getRawDistributedMaxBuckets() {
        return distributedMaxBuckets;
    }

    public void setDistributedMaxBuckets(Integer distributedMaxBuckets) {
        this.distributedMaxBuckets = distributedMaxBuckets;
    }

    /**
     * The minimum bucket count each partition applies before merging; the minimum bucket count
     * when not set.
     */
    public int getDistributedMinBucketCount() {
        // Falls back to the resolved minimum, which is 1 when nothing is set.
        return distributedMinBucketCount != null ? distributedMinBucketCount.intValue() : getMinBucketCount();
    }

    public Integer getRawDistributedMinBucketCount() {
        return distributedMinBucketCount;
    }

    public void setDistributedMinBucketCount(Integer distributedMinBucketCount) {
        this.distributedMinBucketCount = distributedMinBucketCount;
    }

    public SortBy getSortBy() {
        return sortBy;
    }

    /** The order of the sort key. */
    public Sort.SortOrder getPrimarySortOrder() {
        return primarySortOrder;
    }

    /** The order of the values among buckets of equal count, when sorting by count. */
    public Sort.SortOrder getSecondarySortOrder() {
        return secondarySortOrder;
    }

    public void setSortOrder(SortBy sortBy, Sort.SortOrder primary, Sort.SortOrder secondary) {
        // A null argument resets that part to its default: COUNT, DESCENDING or ASCENDING.
        this.sortBy = sortBy != null ? sortBy : SortBy.COUNT;
        this.primarySortOrder = primary != null ? primary : Sort.SortOrder.DESCENDING;
        this.secondarySortOrder = secondary != null ? secondary : Sort.SortOrder.ASCENDING;
    }

    /**
     * Orders buckets as the sort settings say: by count, then by value; or by value only.
     */
    public Comparator<FacetBucket> getBucketComparator() {
        // +1 keeps the natural order and -1 reverses it when multiplied into a comparison result.
        final int primary = primarySortOrder == Sort.SortOrder.ASCENDING ? 1 : -1;
        final int secondary = secondarySortOrder == Sort.SortOrder.ASCENDING ? 1 : -1;
        if (sortBy == SortBy.COUNT) {
            return new Comparator<FacetBucket>() {
                @Override
                public int compare(FacetBucket a, FacetBucket b) {
                    int cmp = Long.compare(a.getCount(), b.getCount());
                    // The count decides first, e.g. 5 before 3 when descending. Only equal counts
                    // compare by value under the secondary order.
                    return cmp != 0 ? primary * cmp : secondary * FacetBucket.compareValues(a, b);
                }
            };
        } else {
            return new Comparator<FacetBucket>() {
                @Override
                public int compare(FacetBucket a, FacetBucket b) {
                    // The count and the secondary order play no part here.
                    return primary * FacetBucket.compareValues(a, b);
                }
            };
        }
    }

    /** True to also compute statistics (count, minimum, maximum, sum) of the values. */
    public boolean isCalculateStatistics() {
        return calculateStatistics;
    }

    public void setCalculateStatistics(boolean calculateStatistics) {
        this.calculateStatistics = calculateStatistics;
    }

    /** True when the facet finder may replace this request with a better suited one. */
    public boolean isFacetFinder() {
        return facetFinder;
    }

    public void setFacetFinder(boolean facetFinder) {
        this.facetFinder = facetFinder;
    }

    /** True to facet on the tokens of a text field rather than its whole values. */
    public boolean isFacetTokens() {
        return facetTokens;
    }

    public void setFacetTokens(boolean facetTokens) {
        this.facetTokens = facetTokens;
    }

    public ShallowMode getShallowMode() {
        return shallowMode;
    }

    public void setShallowMode(ShallowMode shallowMode) {
        this.shallowMode = shallowMode != null ? shallowMode : ShallowMode.POPULATION;
    }

    /** Bytes a field expression facet may hold in memory before it spills to disk. */
    public long getMaxMemoryUsage() {
        return maxMemoryUsage;
    }

    public void setMaxMemoryUsage(long maxMemoryUsage) {
        this.maxMemoryUsage = maxMemoryUsage;
    }

    /**
     * Fills the limits not set on the request from the schema field's properties
     * "facet.maxBuckets", "facet.minBucketCount", "facet.distributedMaxBuckets" and
     * "facet.distributedMinBucketCount".
     */
    public void setDefaults(SchemaField schemaField) {
        // Limits already set on the request win. Once filled they are no longer null, so the raw
        // getters return the schema values and a second call changes nothing.
        maxBuckets = getDefault(schemaField, "facet.maxBuckets", maxBuckets);
        minBucketCount = getDefault(schemaField, "facet.minBucketCount", minBucketCount);
        distributedMaxBuckets = getDefault(schemaField, "facet.distributedMaxBuckets", distributedMaxBuckets);
        distributedMinBucketCount = getDefault(schemaField, "facet.distributedMinBucketCount", distributedMinBucketCount);
    }

    private static Integer getDefault(SchemaField schemaField, String property, Integer value) {
        if (value != null) {
            return value;
        }
        // Integer.MIN_VALUE marks a missing property, so a property set to exactly that value
        // counts as unset. schemaField is only read for limits that are still null.
        int v = schemaField.getProperty(property, Integer.MIN_VALUE);
        return v != Integer.MIN_VALUE ? Integer.valueOf(v) : null;
    }

    @Override
    public String toString() {
        // Shows the resolved limits, not the raw ones. The field appears only when it differs from
        // the name.
        return getClass().getSimpleName() + "(" + name + (name.equals(field) ? "" : ", " + field) + ", max="
            + getMaxBuckets() + ", min=" + getMinBucketCount() + ", sort=" + sortBy + " " + primarySortOrder + ")";
    }
}
