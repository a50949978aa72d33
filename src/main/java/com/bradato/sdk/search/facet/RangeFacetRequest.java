package com.bradato.sdk.search.facet;

import com.bradato.sdk.search.Sort;
import com.bradato.sdk.search.fields.FieldExpression;

import java.util.ArrayList;

/**
 * Counts the documents whose field value falls in each of a list of ranges. By default buckets keep
 * the order of the ranges.
 */
public class RangeFacetRequest extends FacetRequest {

    private static final long serialVersionUID = 1L;

    /** The number of ranges the min/max constructors split their span into. */
    public static final int DEFAULT_RANGE_COUNT = 10;

    private final ArrayList<FacetRange> ranges = new ArrayList<FacetRange>();

    public RangeFacetRequest(String field) {
        super(field);
        // Ascending by value: range buckets carry their ordinal as sort value, so buckets come
        // back in range order.
        setSortOrder(SortBy.VALUE, Sort.SortOrder.ASCENDING, Sort.SortOrder.ASCENDING);
    }

    public RangeFacetRequest(FieldExpression field) {
        super(field);
        setSortOrder(SortBy.VALUE, Sort.SortOrder.ASCENDING, Sort.SortOrder.ASCENDING);
    }

    /**
     * Splits the integers from min to max into at most {@link #DEFAULT_RANGE_COUNT} ranges of
     * equal width; the last range is open above so max is counted.
     */
    public RangeFacetRequest(String field, int min, int max) {
        this(field);
        // This is a ceiling of (max - min + 1) / 10, in long so that a wide int span cannot
        // overflow. For 0 to 99: (99 + 10) / 10 = 10. For 0 to 4: 14 / 10 = 1, one value per
        // range. When max is below min the width is 1 and no range is added.
        long width = Math.max(1L, ((long) max - min + DEFAULT_RANGE_COUNT) / DEFAULT_RANGE_COUNT);
        // low is a long, so stepping past Integer.MAX_VALUE ends the loop and does not wrap
        // around.
        for (long low = min; low <= max; low += width) {
            long high = low + width;
            // high is the next range's low and is exclusive, so the label shows high - 1, capped
            // at max. For 0 to 99 this gives "0 - 9" up to "90 - 99".
            String label = (width == 1) ? Long.toString(low) : low + " - " + (Math.min(high, (long) max + 1) - 1);
            addRange(new FacetRange(label, Long.valueOf(low), high > max ? null : Long.valueOf(high)));
        }
    }

    /**
     * Splits the span from min to max into {@link #DEFAULT_RANGE_COUNT} ranges of equal width
     * (one range when min equals max); the last range is open above so max is counted.
     */
    public RangeFacetRequest(String field, double min, double max) {
        this(field);
        int count = (max > min) ? DEFAULT_RANGE_COUNT : 1;
        double width = (max - min) / count;
        for (int i = 0; i < count; i++) {
            double low = min + i * width;
            // The last high is max itself, so the label does not show rounding drift from the sum
            // of the widths.
            double high = (i == count - 1) ? max : min + (i + 1) * width;
            // For 0 to 1 the first label is "0.00 - 0.10". The default locale chooses the decimal
            // separator.
            String label = String.format("%.2f - %.2f", low, high);
            addRange(new FacetRange(label, Double.valueOf(low), i == count - 1 ? null : Double.valueOf(high)));
        }
    }

    public void addRange(FacetRange range) {
        ranges.add(range);
    }

    public ArrayList<FacetRange> getRanges() {
        // The live list: ranges added here become part of the request.
        return ranges;
    }
}
