/*
 * Checks how facet buckets are ordered, how range requests split a min/max span into ranges, how
 * partial statistics merge, and how bucket limits fall back to defaults. Each test builds requests
 * and buckets directly and compares the results with expected values. The labels helper turns a
 * bucket list into one string, so a single assertion checks both which buckets come out and in
 * what order.
 */
package com.bradato.sdk.search.facet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.bradato.sdk.search.Sort;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.Test;

public class FacetTest {

    /**
     * Renders each bucket as label:count in list order, so comparing the string checks membership
     * and order at once.
     */
    private static List<String> labels(List<FacetBucket> buckets) {
        List<String> result = new ArrayList<String>();
        for (FacetBucket b : buckets) {
            result.add(b.getLabel() + ":" + b.getCount());
        }
        return result;
    }

    /** Buckets sort by count (descending, ties by value ascending) unless asked otherwise. */
    @Test
    public void bucketOrder() {
        List<FacetBucket> buckets = new ArrayList<FacetBucket>(Arrays.<FacetBucket>asList(
            new TermFacetBucket("b", 5), new TermFacetBucket("c", 9), new TermFacetBucket("a", 5)));
        FacetRequest request = new FacetRequest("f");
        // With the default comparator, count descending puts c:9 first. The two buckets with count
        // 5 tie, and value ascending then puts a before b.
        Collections.sort(buckets, request.getBucketComparator());
        assertEquals("[c:9, a:5, b:5]", labels(buckets).toString());

        // Count ascending with ties by value descending gives b:5, a:5 and then c:9.
        request.setSortOrder(FacetRequest.SortBy.COUNT, Sort.SortOrder.ASCENDING, Sort.SortOrder.DESCENDING);
        Collections.sort(buckets, request.getBucketComparator());
        assertEquals("[b:5, a:5, c:9]", labels(buckets).toString());

        // Sorting by value descending orders c, b, a. The tie order may be null here because no
        // two values are equal.
        request.setSortOrder(FacetRequest.SortBy.VALUE, Sort.SortOrder.DESCENDING, null);
        Collections.sort(buckets, request.getBucketComparator());
        assertEquals("[c:9, b:5, a:5]", labels(buckets).toString());

        // numbers compare as numbers, not as text
        List<FacetBucket> numbers = new ArrayList<FacetBucket>(Arrays.<FacetBucket>asList(
            new TermFacetBucket(Long.valueOf(10), 1), new TermFacetBucket(Long.valueOf(9), 1)));
        // Both counts are 1, so the value decides the order. The result 9 before 10 shows a
        // numeric comparison, since as text "10" would sort before "9".
        Collections.sort(numbers, new FacetRequest("n").getBucketComparator());
        assertEquals("[9:1, 10:1]", labels(numbers).toString());
    }

    /** Range buckets keep the order of the ranges in the request; range facets sort by it. */
    @Test
    public void rangeBucketsKeepRequestOrder() {
        RangeFacetRequest request = new RangeFacetRequest("price");
        request.addRange(new FacetRange("high", 100, null));
        request.addRange(new FacetRange("low", null, 10));
        List<FacetBucket> buckets = new ArrayList<FacetBucket>();
        // The buckets are added in reverse request order: "low" (range index 1, count 50) comes
        // first. Sorting still gives high before low, so the range position counts and the larger
        // count does not.
        buckets.add(new RangeFacetBucket(request.getRanges().get(1), 50, 1));
        buckets.add(new RangeFacetBucket(request.getRanges().get(0), 3, 0));
        Collections.sort(buckets, request.getBucketComparator());
        assertEquals("[high:3, low:50]", labels(buckets).toString());
        Date start = new Date(0);
        // A date range bucket sorts by its start date.
        assertEquals(start, new RangeFacetBucket("day", start, new Date(86400000L), 1).getSortValue());
    }

    /** The spans given to the min/max constructors are split into ranges covering every value. */
    @Test
    public void rangeSplitting() {
        // The span 1..100 gives ten ranges. The first is labelled "1 - 10" with min 1 and max 11,
        // so the upper bound is one past the last value it covers. The last range has no max, so
        // values above 100 still land in a range.
        RangeFacetRequest ints = new RangeFacetRequest("n", 1, 100);
        assertEquals(10, ints.getRanges().size());
        FacetRange first = ints.getRanges().get(0);
        assertEquals("1 - 10", first.getLabel());
        assertEquals(1L, first.getMinValue());
        assertEquals(11L, first.getMaxValue());
        FacetRange last = ints.getRanges().get(9);
        assertEquals("91 - 100", last.getLabel());
        assertNull(last.getMaxValue());

        // The span 3..5 holds only three whole values, so it gets one range per value, and the
        // last is labelled "5".
        RangeFacetRequest few = new RangeFacetRequest("n", 3, 5);
        assertEquals(3, few.getRanges().size());
        assertEquals("5", few.getRanges().get(2).getLabel());

        // The double span 0.0..1.0 is split into ten steps of 0.1, and the last range is again
        // open at the top.
        RangeFacetRequest doubles = new RangeFacetRequest("d", 0.0, 1.0);
        assertEquals(10, doubles.getRanges().size());
        assertEquals(0.1, ((Double) doubles.getRanges().get(0).getMaxValue()).doubleValue(), 1e-9);
        assertNull(doubles.getRanges().get(9).getMaxValue());

        // A span of zero width yields a single range that starts at 2.5.
        RangeFacetRequest single = new RangeFacetRequest("d", 2.5, 2.5);
        assertEquals(1, single.getRanges().size());
        assertEquals(2.5, ((Double) single.getRanges().get(0).getMinValue()).doubleValue(), 0);
    }

    /** Statistics of partitions merge: counts and sums add up, min and max widen. */
    @Test
    public void statisticsMerge() {
        FacetStatistics a = new FacetStatistics();
        a.setCount(2);
        a.setMin(5L);
        a.setMax(9L);
        a.setSum(14);
        a.setSumOfSquares(106);
        FacetStatistics b = new FacetStatistics();
        b.setCount(1);
        b.setMin(3.5);
        b.setMax(4.0);
        b.setSum(3.5);
        b.setSumOfSquares(12.25);
        // After merging: count is 2+1=3, sum is 14+3.5=17.5, and sum of squares is
        // 106+12.25=118.25 (106 is 5²+9²). Min narrows to 3.5 (a Double), while max stays the Long
        // 9, so each extreme keeps its own type.
        a.add(b);
        // Merging null or an empty statistics object leaves all of a's values unchanged, as the
        // assertions below show.
        a.add(null);
        a.add(new FacetStatistics());
        assertEquals(3, a.getCount());
        assertEquals(3.5, a.getMin());
        assertEquals(9L, a.getMax());
        assertEquals(17.5, a.getSum(), 0);
        assertEquals(118.25, a.getSumOfSquares(), 0);
    }

    /** Unset limits fall back to defaults; the distributed ones to the plain ones. */
    @Test
    public void limitDefaults() {
        FacetRequest r = new FacetRequest("f");
        // The raw getter shows that nothing is set, while getMaxBuckets gives DEFAULT_MAX_BUCKETS
        // and the minimum bucket count defaults to 1.
        assertNull(r.getRawMaxBuckets());
        assertEquals(FacetRequest.DEFAULT_MAX_BUCKETS, r.getMaxBuckets());
        assertEquals(1, r.getMinBucketCount());
        r.setMaxBuckets(60);
        r.setMinBucketCount(3);
        // The distributed limits are not set, so they mirror the plain values 60 and 3.
        assertEquals(60, r.getDistributedMaxBuckets());
        assertEquals(3, r.getDistributedMinBucketCount());
        // Once set, the distributed max reads 200 on its own, and the raw plain max stays 60.
        r.setDistributedMaxBuckets(200);
        assertEquals(200, r.getDistributedMaxBuckets());
        assertEquals(Integer.valueOf(60), r.getRawMaxBuckets());
    }
}
