/*
 * Runs each background merge through the base concurrent scheduler, bracketing it with merge
 * statistics, numbered debug log lines and overridable hooks. Statistics are opened before the
 * merge and always closed afterwards, and any failure is passed to the merge exception handler.
 * Failures the base handler rethrows as exceptions are logged as warnings instead.
 */
package com.bradato.lucene.index;

import com.bradato.lucene.LuceneUtils;
import com.bradato.sdk.error.IndexEngineError;
import com.bradato.util.BradatoLogger;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.lucene.index.ConcurrentMergeScheduler;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.MergePolicy;
import org.apache.lucene.store.Directory;

/**
 * IndexNode version of {@link ConcurrentMergeScheduler} providing additional core logging and statistics of the
 * merges that are running.
 */
public class BradatoMergeScheduler extends ConcurrentMergeScheduler {
    private static final BradatoLogger log = BradatoLogger.getLogger(Indexer.class);

    /**
     * Static, so merge numbers in the logs are unique across every scheduler instance in the
     * process, not per writer.
     */
    private static final AtomicLong COUNTER = new AtomicLong(0);
    /**
     * May be shared with other components when passed to the constructor, so it can hold merges
     * from several schedulers.
     */
    private final MergeStatistics core;

    /**
     * Creates a new Lucene merge scheduler with the passed in core to connect to other components.
     * @param core The core to use.
     */
    public BradatoMergeScheduler(final MergeStatistics core) {
        this.core = core;
    }

    /**
     * Creates a new Lucene merge scheduler with its own merge statistics.
     */
    public BradatoMergeScheduler() {
        this(new MergeStatistics());
    }


    protected void beforeMerge() throws IOException {
    }

    /**
     * Runs only when the merge returns normally; a failed merge skips this hook but still reaches
     * finishMerge.
     */
    protected void afterMerge() throws IOException {
    }

    /**
     * Final, so subclasses customise behaviour through beforeMerge and afterMerge rather than by
     * replacing the statistics bookkeeping.
     */
    @Override
    protected final void doMerge(final IndexWriter writer, final MergePolicy.OneMerge merge) throws IOException {
        try {
            final long mergeNumber = COUNTER.incrementAndGet();
            final long mergeSize = merge.totalBytesSize();
            final int mergeDocs = merge.totalNumDocs();
            final int mergeSegments = merge.segments.size();

            this.core.startMerge(mergeSize, mergeSegments, mergeDocs);
            try {
                log.debug("Starting Merge #%d [segments=%d, documents=%d, size=%s]",
                        mergeNumber, mergeSegments, mergeDocs, LuceneUtils.formatBytes(mergeSize));
                beforeMerge();
                super.doMerge(writer, merge);
                afterMerge();
                log.debug("Merge #%d Complete [segments=%d, documents=%d, size=%s]",
                        mergeNumber, mergeSegments, mergeDocs, LuceneUtils.formatBytes(mergeSize));
            } finally {
                // Always paired with startMerge, even when the merge or a hook throws, so
                // running-merge counts stay balanced.
                this.core.finishMerge(mergeSize, mergeSegments, mergeDocs);
            }
        } catch (final Throwable exc) {
            // Catches Throwable, so errors as well as exceptions are routed to the handler instead
            // of leaving this method.
            handleMergeException(writer.getDirectory(), exc);
        }
    }

    @Override
    protected void handleMergeException(Directory dir, Throwable exc) {
        try {
            // Any Exception the base handler throws is logged here rather than propagated to the
            // merge thread.
            super.handleMergeException(dir, exc);
        } catch (Exception e) {
            log.warn(IndexEngineError.MERGE_ERROR, exc, "Background merge failed: %s", LuceneUtils.getMessage(exc));
        }
    }
}
