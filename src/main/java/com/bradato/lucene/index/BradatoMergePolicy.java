package com.bradato.lucene.index;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.MergePolicy;
import org.apache.lucene.index.MergeTrigger;
import org.apache.lucene.index.SegmentCommitInfo;
import org.apache.lucene.index.SegmentInfos;
import org.apache.lucene.util.Version;

/**
 * IndexNode implementation of a Lucene merge policy.
 *
 * <p>This class delegates merge decisions to another merge policy, allowing this code to pick out special cases
 * for deprecated index versions and segments from other directories.</p>
 */
public final class BradatoMergePolicy extends MergePolicy {
    /**
     * Default expunge deletes ratio.  Segments with more than this ratio of
     * deleted documents will be merged when forced deletes merges are requested.
     */
    public static final double DEFAULT_EXPUNGE_DELETES_RATIO = 0.1;

    /**
     * Default maximum size of merged segments in megabytes, 5GB.
     */
    public static final int DEFAULT_MAX_SEGMENT_SIZE_MB = 5 * 1024;

    /**
     * Default setting for the maximum number of segments during single
     * {@link #findForcedMerges(SegmentInfos, int, Map, IndexWriter)}.
     */
    public static final int DEFAULT_MAX_OPTIMIZE_AT_ONCE = 30;

    private final MergePolicy base;
    private int maxOptimizeAtOnce =  DEFAULT_MAX_OPTIMIZE_AT_ONCE;
    /**
     * Held in bytes; the MB setters and getters convert with a factor of 1024 * 1024, so the
     * default 5 * 1024 MB becomes 5368709120 bytes.
     */
    private long maxSegmentSize = (long) DEFAULT_MAX_SEGMENT_SIZE_MB * 1024 * 1024;
    private double expungeDeletesRatio = DEFAULT_EXPUNGE_DELETES_RATIO;

    /**
     * Creates a new index node merge policy that delegates to the passed merge policy.
     *
     * @param base The base merge policy to pass calls to when not handled
     */
    public BradatoMergePolicy(MergePolicy base) {
        this.base = base;
    }

    /**
     * Gets the maximum number of segments to merge at once on an optimize operation.
     *
     * @return The maximum number of segments at once.
     */
    public int getMaxOptimizeAtOnce() {
        return this.maxOptimizeAtOnce;
    }

    /**
     * Sets the maximum number of segments to merge at once on an optimize operation.
     *
     * @param value The new maximum.
     */
    public void setMaxOptimizeAtOnce(final int value) {
        this.maxOptimizeAtOnce = value;
    }

    /**
     * Gets the ratio of deleted documents to the segment's maxDoc above which the segment is merged
     * on a forced deletes merge.
     *
     * @return The ratio of deleted documents to total documents of a segment.
     */
    public double getExpungeDeletesRatio() {
        return this.expungeDeletesRatio;
    }

    /**
     * Sets the ratio of deleted documents to the segment's maxDoc above which the segment is merged
     * on a forced deletes merge.
     *
     * @param value The new ratio.
     */
    public void setExpungeDeletesRatio(final double value) {
        this.expungeDeletesRatio = value;
    }

    /**
     * Gets the maximum merged segment size in megabytes.
     *
     * @return The maximum merged segment size in megabytes
     */
    public long getMaxSegmentSizeMB() {
        // Integer division truncates, so a size set in bytes that is not a whole number of MB
        // reads back rounded down.
        return this.maxSegmentSize / 1024 / 1024;
    }

    /**
     * Sets the maximum merged segment size in megabytes.
     *
     * @param value The maximum merged segment size
     */
    public void setMaxSegmentSizeMB(final long value) {
        this.maxSegmentSize = (long) value * 1024 * 1024;
    }

    /**
     * Compound files are never used here, whatever the segments or the new segment look like.
     */
    @Override
    public boolean useCompoundFile(final SegmentInfos segments,
                                   final SegmentCommitInfo newSegment,
                                   final IndexWriter writer) throws IOException {
        // we always set to false
        return false;
    }

    @Override
    public MergeSpecification findMerges(final MergeTrigger trigger,
                                         final SegmentInfos segmentInfos,
                                         final IndexWriter writer) throws IOException {
        // Natural merges are passed unchanged to the base policy; only forced merges and
        // forced-deletes merges are handled here.
        return this.base.findMerges(trigger, segmentInfos, writer);
    }

    /**
     * A segment has to be rewritten when its version is not Version.LATEST or when it lives in a
     * directory other than the writer's, compared by reference.
     */
    private boolean requireMerge(final SegmentCommitInfo info, final IndexWriter writer) {
        return isDeprecated(info) || info.info.dir != writer.getDirectory();
    }

    /**
     * Expects the list sorted by size ascending. It scans from the end and drops the largest
     * segment that is not forced to merge, so segments that must be rewritten always stay. If
     * every segment is forced, nothing is removed.
     */
    private void removeLargest(final ArrayList<SegmentCommitInfo> segments, final IndexWriter writer) throws IOException {
        for (int i = segments.size() - 1; i >= 0; i--) {
            final SegmentCommitInfo info = segments.get(i);
            if (!requireMerge(info, writer)) {
                segments.remove(i);
                return;
            }
        }
    }

    @Override
    public MergeSpecification findForcedMerges(final SegmentInfos segmentInfos,
                                               int maxSegmentCount,
                                               final Map<SegmentCommitInfo, Boolean> segmentsToMerge,
                                               final IndexWriter writer) throws IOException {
        final ArrayList<SegmentCommitInfo> segments = new ArrayList<>();
        // Segments already being merged are skipped. If any of them were asked for, the final
        // leftover merge is held back until they are done.
        final Collection<SegmentCommitInfo> merging = writer.getMergingSegments();

        boolean mergeIdle = true; // track if we are merging currently and only start a new merge once all prior are done.
        boolean segmentOptimized = false; // track if the segments are already optimized, i.e. new or without
                                          // deleted documents
        boolean requiredMerges = false; // track if there are deprecated or foreign segments to be merged, as those
                                        // cases force a merge.

        for (final SegmentCommitInfo info : segmentInfos) {
            // Only segments listed in segmentsToMerge count. A false value marks a segment
            // produced by a merge in this same forced merge, and such a segment counts as
            // optimized.
            final Boolean isOriginal = segmentsToMerge.get(info);
            if (isOriginal != null) {
                if (merging.contains(info)) {
                    mergeIdle = false;
                } else if (requireMerge(info, writer)) {
                    segments.add(info);
                    requiredMerges = true;
                } else if (size(info, writer) < this.maxSegmentSize) {
                    // segment is below the maximum size, so it is a merge candidate
                    segmentOptimized = !isOriginal || numDeletedDocs(info, writer) == 0;
                    segments.add(info);
                } else {
                    // too large, counts as one of the resulting segments
                    maxSegmentCount = Math.max(1, maxSegmentCount - 1);
                }
            }
        }

        // Check for no segments to merge
        if (segments.size() == 0) {
            return null;
        }

        // nothing to do if already within the maximum number of segments and no merge is required
        if (maxSegmentCount > 1) {
            if (segments.size() <= maxSegmentCount) {
                if (!requiredMerges) {
                    return null;
                }
            }
        }

        // a single optimized segment without required merges needs no merge
        if (maxSegmentCount == 1 && segments.size() == 1) {
            if (!requiredMerges && segmentOptimized) {
                return null;
            }
        }

        // sort by size ascending
        Collections.sort(segments, new SizeAscending(writer));

        // leave out the largest segments not requiring a merge, one for each additional allowed segment
        for (int i = 1; i < maxSegmentCount; i++) {
            removeLargest(segments, writer);
        }

        MergeSpecification spec = null;
        final List<SegmentCommitInfo> merge = new ArrayList<>(segments.size());
        long mergeSize = 0;

        // Segments are grouped greedily. A group closes when its total size goes over
        // maxSegmentSize or it reaches maxOptimizeAtOnce segments, and the segment that triggers
        // the close is included. A group can therefore be larger than maxSegmentSize.
        for (final SegmentCommitInfo segment : segments) {
            mergeSize += size(segment, writer);
            merge.add(segment);
            if (mergeSize <= this.maxSegmentSize && merge.size() < this.maxOptimizeAtOnce) {
                // Continue to collect segments to merge
                continue;
            }

            // Only create a spec if we will schedule merges
            if (spec == null) {
                spec = new MergeSpecification();
            }

            // "hit the max", add a OneMerge and start over
            spec.add(new OneMerge(merge));
            merge.clear();
            // reset mergeSize to 0 for the next set of segments
            mergeSize = 0;
        }

        // merge the remaining segments only if nothing else was scheduled and no merge is running
        if (merge.size() > 0 && spec == null && mergeIdle) {
            spec = new MergeSpecification();
            spec.add(new OneMerge(merge));
        }

        return spec;
    }

    @Override
    public MergeSpecification findForcedDeletesMerges(final SegmentInfos infos,
                                                      final IndexWriter writer) throws IOException {
        final List<SegmentCommitInfo> segments = new ArrayList<>();
        final Collection<SegmentCommitInfo> merging = writer.getMergingSegments();

        for (final SegmentCommitInfo info : infos) {
            // Candidates are segments that are deprecated or have too many deletes. Segments
            // already merging are left out so no segment is claimed by two merges.
            if (expungeDeletes(info, writer) && !merging.contains(info)) {
                segments.add(info);
            }
        }

        // Returns null, not an empty spec, when there is nothing to expunge.
        if (segments.size() == 0) {
            return null;
        }

        // sort by size ascending
        Collections.sort(segments, new SizeAscending(writer));

        final MergeSpecification spec = new MergeSpecification();
        final List<SegmentCommitInfo> merge = new ArrayList<>(segments.size());
        long mergeSize = 0;

        for (final SegmentCommitInfo segment : segments) {
            final long segmentSize = size(segment, writer);
            mergeSize += segmentSize;
            // Unlike forced merges, the segment that would exceed a limit starts the next group.
            // Each group therefore stays within maxSegmentSize, unless a single segment is larger
            // than that on its own.
            if (mergeSize > this.maxSegmentSize || merge.size() >= this.maxOptimizeAtOnce) {
                // The first segment always goes into the empty group, even when it alone is larger
                // than maxSegmentSize.
                if (merge.size() > 0) {
                    // "hit the max", add a OneMerge and start over
                    spec.add(new OneMerge(merge));
                    merge.clear();
                    // reset mergeSize to the size of the current segment
                    mergeSize = segmentSize;
                }
            }
            merge.add(segment);
        }

        // The last group is always scheduled, so every candidate gets merged, a single segment
        // included.
        if (merge.size() > 0) {
            spec.add(new OneMerge(merge));
            merge.clear();
        }

        return spec;
    }

    /**
     * Returns true if the segment should be merged to expunge its deleted documents, false otherwise.
     *
     * @param info The segment info.
     * @param writer The index writer.
     * @return True to merge the segment, false otherwise.
     */
    protected boolean expungeDeletes(final SegmentCommitInfo info, final IndexWriter writer) {
        // A segment with maxDoc 0 gives 0/0 = NaN. NaN is never greater than the ratio, so such a
        // segment is picked only when it is deprecated. Example: 15 deletes out of 100 gives 0.15,
        // which is above the 0.1 default.
        final double ratio = ((double) numDeletedDocs(info, writer)) / info.info.maxDoc();
        return ratio > this.expungeDeletesRatio || isDeprecated(info);
    }

    /**
     * The segment has a deprecated version when it was different from the LATEST version, and should always
     * be merged to bring it to the current version.
     *
     * @param  info The segment to check.
     * @return If the segment is deprecated
     */
    public static boolean isDeprecated(final SegmentCommitInfo info) {
        // Any version other than LATEST counts as deprecated, whether it is older or newer.
        return !Version.LATEST.equals(info.info.getVersion());
    }

    /**
     * Returns the number of deleted documents of the segment.
     *
     * @param info The segment info to check.
     * @param writer The index writer to use.
     * @return The number of deleted documents.
     */
    private int numDeletedDocs(final SegmentCommitInfo info, final IndexWriter writer) {
        return writer.numDeletedDocs(info);
    }

    @Override
    public String toString() {
        return this.base.toString();
    }

    /**
     * Comparator to order segments by size, then lexicographically by name.
     */
    private class SizeAscending implements Comparator<SegmentCommitInfo> {
        private final IndexWriter writer;

        public SizeAscending(final IndexWriter writer) {
            this.writer = writer;
        }

        @Override
        public int compare(final SegmentCommitInfo first, final SegmentCommitInfo second) {
            try {
                final int cmp = Long.compare(size(first, this.writer), size(second, this.writer));
                if (cmp != 0) {
                    return cmp;
                }
                // Breaks ties between equal sizes by name, so segments of the same size still sort
                // in a stable order.
                return first.info.name.compareTo(second.info.name);
            } catch (final IOException ioe) {
                throw new RuntimeException(ioe);
            }
        }
    }
}
