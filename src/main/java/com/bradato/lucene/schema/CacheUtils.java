/*
 * Static helpers that update a field's facet counters and a statistics object's term-load and
 * memory counters through atomic operations.
 */
package com.bradato.lucene.schema;

public final class CacheUtils {

    private CacheUtils() {
    }

    /**
     * Tracks statistics about this field.
     */
    public static void facetRequested(FieldDef field, long time) {

        field.facetRequests.incrementAndGet();
        field.facetRequestTime.addAndGet(time);
    }

    public static void facetLoaded(FieldDef field, long loadTime) {

        field.facetLoadCount.incrementAndGet();
        // The load time holds only the latest load, while the total accumulates across all loads.
        field.facetLoadTime.set(loadTime);
        field.facetLoadTimeTotal.addAndGet(loadTime);
    }

    public static void termsLoaded(FieldStatistics stats, long loadTime) {
        stats.termsLoadCount.incrementAndGet();
        stats.termsLoadTime.set(loadTime);
        stats.termsLoadTimeTotal.addAndGet(loadTime);
    }

    public static void allocBytes(FieldStatistics stats, long memSize) {
        stats.memUsage.addAndGet(memSize);
    }

    public static void freeBytes(FieldStatistics stats, long memSize) {
        // Subtracts what allocBytes added, so callers must free the same size they allocated.
        stats.memUsage.addAndGet(-memSize);
    }
}
