/*
 * Buffers join postings in memory by term and spills them to a temporary file as sorted runs once
 * the estimated memory passes the buffer size. Each root or child posting (port, doc, score) fills
 * a 4-int slot in large int blocks. The two Docs instances keep a count per term and the offset of
 * its newest slot, so each term's postings form a backwards linked list through the blocks.
 * flush() writes every term in sorted order with its root and child postings, records a FlushInfo
 * and resets the buffer for reuse. commit() returns the in-memory buffer alone, or merges it with
 * every spilled run through a queue; merge() walks that result and hands matching keys to a
 * clause.
 */
package com.bradato.lucene.search.join;

import com.bradato.lucene.LuceneUtils;
import com.bradato.lucene.schema.FieldType;
import com.bradato.lucene.search.query.QueryExplain;
import com.bradato.lucene.store.TempDirectory;
import com.bradato.lucene.store.TempFileChannel;
import com.bradato.lucene.util.ByteTermHash;
import com.bradato.lucene.util.Closeables;
import com.bradato.lucene.util.NumericTermHash;
import com.bradato.lucene.util.TermHash;
import com.bradato.lucene.util.resources.MemoryTracker;
import com.bradato.lucene.util.resources.Resources;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.lucene.util.ArrayUtil;
import org.apache.lucene.util.BytesRef;

/**
 * Manages a {@link TermHash} for writing {@link JoinTerms}.
 */
final class JoinTermsWriter implements Closeable {

    /**
     * Blocks hold 65536 ints, a multiple of the 4-int slot, so a slot never straddles two blocks
     * and blockOffset lands exactly on BLOCK_SIZE when a block fills.
     */
    protected static final int BLOCK_SHIFT = 16;
    protected static final int BLOCK_SIZE = (1 << BLOCK_SHIFT);
    protected static final int BLOCK_MASK = (BLOCK_SIZE - 1);

    /**
     * Slot layout: PTR holds the global offset of the term's previous slot, or -1 at the end of
     * the list; SCORE holds the raw float bits.
     */
    protected static final int PTR = 0; // PTR -> next or head pointer
    protected static final int PORT = 1;
    protected static final int DOC = 2;
    protected static final int SCORE = 3;

    protected final Docs roots;
    protected final Docs children;
    /**
     * The block table grows 10 entries at a time; blocks are kept across flushes and reused from
     * index 0.
     */
    protected int[][] blocks;

    private int[] block;
    /**
     * blockOffset starts at BLOCK_SIZE and blockId at -1, so the first addDoc takes the new-block
     * path and lands on block 0.
     */
    private int blockOffset;
    private int blockId;

    protected final TermHash hash;
    private final MemoryTracker malloc;
    private final TempDirectory store;
    private TempFileChannel tmpFile;
    private final long bufferSize;

    /**
     * Estimated bytes held by buffered postings and the counts/offsets arrays, excluding the hash;
     * compared with bufferSize to decide when to spill.
     */
    private long memUsage = 0;

    private int mergeKeys = 0;
    private long mergeNanos = 0;

    /**
     * One entry per spilled run, in the order the runs were written to tmpFile.
     */
    private final List<FlushInfo> segments = new ArrayList<>(5);

    /**
     * Numeric field types are keyed by long values and every other type by bytes; callers must use
     * the addTerm overload that matches the chosen hash.
     */
    private static TermHash newTermHash(final Resources malloc, final FieldType type) {

        switch (type) {
            case INTEGER:
                return new NumericTermHash(malloc);
            case FLOAT:
                return new NumericTermHash(malloc);
            case LONG:
                return new NumericTermHash(malloc);
            case DOUBLE:
                return new NumericTermHash(malloc);
            case MONEY:
                return new NumericTermHash(malloc);
            case DATE:
                return new NumericTermHash(malloc);
            default:
                return new ByteTermHash(malloc);
        }
    }

    public JoinTermsWriter(final Resources resources, final TempDirectory store, final FieldType type, final long bufferSize) {
        this.malloc = new MemoryTracker(resources);
        this.store = store;
        this.bufferSize = bufferSize;
        this.hash = newTermHash(malloc, type);

        blocks = new int[10][];
        blockId = -1;
        blockOffset = BLOCK_SIZE;

        roots = new Docs(malloc);
        children = new Docs(malloc);

        // counts and offsets arrays of both Docs, 1024 ints each.
        memUsage += 4 * 1024 * Integer.BYTES;
    }

    /**
     * Per-term posting lists for one side of the join. roots and children share the hash's term
     * ids, so a term may have entries on only one side. counts and offsets are always grown
     * together and keep equal lengths.
     */
    public final class Docs {

        public int[] counts;
        public int[] offsets;


        public Docs(final Resources resources) {
            counts = malloc.newIntArray(1024);
            offsets = malloc.newIntArray(1024);
        }

        public int getCount(final int termId) {
            // A term id beyond the array was never added to this side, so it has zero postings.
            return termId < counts.length ? counts[termId] : 0;
        }

        /**
         * addDoc runs first because it may spill the buffer, which clears the hash; adding the key
         * afterwards gives the term an id in the fresh buffer that owns the new slot.
         */
        public void addTerm(final long key, final int port, final int doc, final float score) throws IOException {
            addDoc(port, doc, score);
            flushTerm(hash.add(key));
        }

        public void addTerm(final BytesRef key, final int port, final int doc, final float score) throws IOException {
            addDoc(port, doc, score);
            flushTerm(hash.add(key));
        }

        /**
         * Links the slot just written by addDoc onto the term's list and advances past it.
         */
        private void flushTerm(final int termId) {
            if (termId >= counts.length) {

                final int length = counts.length;

                // oversize leaves headroom beyond termId + 1 to amortise later growth; the old
                // array size is released from the tracker and the difference is added to memUsage.
                counts = malloc.copyOf(counts, ArrayUtil.oversize(termId + 1, Integer.BYTES));
                malloc.freeIntArray(length);
                memUsage += (counts.length - length) * (long) Integer.BYTES;

                offsets = malloc.copyOf(offsets, ArrayUtil.oversize(termId + 1, Integer.BYTES));
                malloc.freeIntArray(length);
                memUsage += (offsets.length - length) * (long) Integer.BYTES;

            }

            final int count = this.counts[termId];

            // A zero count marks the term's first posting since the last flush. flush does not
            // clear offsets, so the stale head is replaced by -1 here rather than linked.
            if (count == 0) {
                block[blockOffset + PTR] = -1;
                this.counts[termId] = 1;

            } else {
                block[blockOffset + PTR] = this.offsets[termId];
                this.counts[termId] = count + 1;
            }

            // Global offset encoding: block 2 at offset 8 gives 8 + 65536 * 2 = 131080, which
            // writeTo splits back into 2 and 8 with >> 16 and & 65535.
            this.offsets[termId] = blockOffset + BLOCK_SIZE * blockId;

            blockOffset += 4;
        }

        public void writeTo(final TempFileChannel out, final int termId) throws IOException {

            // Lists are walked from the newest slot, so postings come out in reverse insertion
            // order. Only pass a term with a non-zero count, because otherwise the head offset is
            // stale.
            int offset = this.offsets[termId];

            while (offset != -1) {

                final int blockId = offset >> BLOCK_SHIFT;
                final int blockOffset = offset & BLOCK_MASK;

                int[] block = blocks[blockId];

                out.writeInt(block[blockOffset + PORT]);
                out.writeInt(block[blockOffset + DOC]);
                out.writeInt(block[blockOffset + SCORE]);

                offset = block[blockOffset + PTR];

            }
        }

    }

    /**
     * Estimated bytes in use, as compared with bufferSize; getMemorySize instead reports what the
     * tracker has allocated, and toString shows the ratio as the buffer fill percentage.
     */
    public long getMemoryUsage() {
        return hash.getMemoryUsage() + memUsage;
    }

    public long getMemorySize() {
        return malloc.getMemoryUsage();
    }

    /**
     * Drains the committed terms and sends each key with at least one parent match to the clause;
     * every key is counted, and the elapsed time accumulates across calls.
     */
    public void merge(final Clause clause) throws IOException {

        final long start = System.nanoTime();

        final JoinTerms iter = commit();

        while (iter.nextKey()) {
            if (iter.seekParents() > 0) {
                clause.sendMatch(iter);
            }
            mergeKeys++;
        }

        mergeNanos += System.nanoTime() - start;
    }

    /**
     * Merges all the memory and disk segments into a {@link JoinTerms} node.
     */
    public JoinTerms commit() throws IOException {

        hash.compact();

        // With nothing spilled, the in-memory buffer is the whole result and no merge queue is
        // built.
        if (segments.size() == 0) {
            return new JoinTermsBuffer(this);
        }

        // The buffer is sorted so it merges in key order with the runs, which flush also wrote
        // sorted; pending channel writes are flushed before readers read the runs back from the
        // same channel.
        hash.sort();

        // flush pending writes.
        tmpFile.flush();

        final JoinTerms[] iters = new JoinTerms[segments.size() + 1];

        for (int i = 0; i < segments.size(); i++) {

            final FlushInfo info = segments.get(i);

            iters[i] = new JoinTermsReader(tmpFile, info.startOffset, info.termCount, info.maxTermLength);
        }

        // Add the current buffer as the last segment.
        iters[segments.size()] = new JoinTermsBuffer(this);

        return new JoinTermsQueue(iters);
    }

    private void addDoc(final int port, final int doc, final float score) throws IOException {

        // A new block starts only when the current one is full, which is also the only place
        // memory is checked, so usage can exceed bufferSize by up to one block before a spill.
        if (blockOffset == BLOCK_SIZE) {

            if (getMemoryUsage() > bufferSize) {
                flush();
            }

            // After a flush blockId is -1, so this moves to block 0 and reuses the blocks already
            // allocated before allocating more.
            blockOffset = 0;
            blockId++;

            // Grow the block list.
            if (blocks.length == blockId) {
                blocks = Arrays.copyOf(blocks, blocks.length + 10);
            }

            block = blocks[blockId];
            if (block == null) {
                block = malloc.newIntArray(BLOCK_SIZE);
                blocks[blockId] = block;
            }
        }

        block[blockOffset + PORT] = port;
        block[blockOffset + DOC] = doc;
        block[blockOffset + SCORE] = Float.floatToIntBits(score);

        // Each posting costs one 4-int slot, 16 bytes.
        memUsage += 4 * Integer.BYTES;
    }

    /**
     * Spills the buffer as one sorted run. For each term the run holds the term, then the root and
     * child counts as VInts, then 3 ints (port, doc, score bits) per root posting, followed by the
     * child postings.
     */
    public void flush() throws IOException {

        hash.compact();
        hash.sort();

        if (tmpFile == null) {
            tmpFile = store.newChannel();
        }

        final long startOffset = tmpFile.getFilePointer();
        final int termCount = hash.size();

        for (int termIndex = 0; termIndex < termCount; termIndex++) {

            final int termId = hash.get(termIndex);

            hash.writeTerm(tmpFile, termId);

            final int rootCount = roots.getCount(termId);
            final int childCount = children.getCount(termId);

            tmpFile.writeVInt(rootCount);
            tmpFile.writeVInt(childCount);

            if (rootCount != 0) {
                roots.writeTo(tmpFile, termId);
            }
            if (childCount != 0) {
                children.writeTo(tmpFile, termId);
            }
        }

        // endOffset - startOffset is the run's size on disk, summed by explain and toString.
        segments.add(new FlushInfo(startOffset, tmpFile.getFilePointer(), termCount, hash.maxTermLength()));

        hash.clear();

        // Resetting the cursor sends the next addDoc down the new-block path at block 0. Clearing
        // only counts is enough, because flushTerm treats a zero count as an empty list.
        blockOffset = BLOCK_SIZE;
        blockId = -1;

        Arrays.fill(roots.counts, 0);
        Arrays.fill(children.counts, 0);

        // Blocks are retained but hold no postings, so only the four counts/offsets arrays stay in
        // the estimate.
        memUsage = (roots.counts.length + roots.offsets.length +
                    children.counts.length + children.offsets.length) * Integer.BYTES;
    }

    @Override
    public void close() {
        // Array references are dropped and the hash is closed; the temporary channel is closed in
        // finally so it is released even if closing the hash throws.
        try {
            roots.counts = null;
            roots.offsets = null;
            children.counts = null;
            children.offsets = null;

            blocks = null;
            block = null;

            hash.close();
        } finally {
            Closeables.close(tmpFile);
            tmpFile = null;
        }
    }

    private static final class FlushInfo {
        private final long startOffset;
        private final long endOffset;
        private final int termCount;
        private final int maxTermLength;

        public FlushInfo(final long startOffset, final long endOffset, final int termCount, final int maxTermLength) {
            this.startOffset = startOffset;
            this.endOffset = endOffset;
            this.termCount = termCount;
            this.maxTermLength = maxTermLength;
        }

        public long diskSize() {
            return endOffset - startOffset;
        }
    }

    /**
     * Reports merged keys, spilled runs, hash probes, tracked memory, total bytes spilled and
     * accumulated merge time.
     */
    public QueryExplain explain() {

        final long memSize = getMemorySize();
        long diskSize = 0;

        for (final FlushInfo info : segments) {
            diskSize += info.diskSize();
        }

        final QueryExplain explain = new QueryExplain();
        explain.addCounter("count", mergeKeys);
        explain.addCounter("segments", segments.size());
        explain.addCounter("probes", hash.probes());
        explain.addMemoryUsage("mem-usage", memSize);
        explain.addMemoryUsage("disk-usage", diskSize);
        explain.addTimeNanos("merge-time", mergeNanos);

        return explain;
    }

    @Override
    public String toString() {

        final long memUsage = getMemoryUsage();
        final long memSize = getMemorySize();
        final double fill = (((double) memUsage) / memSize) * 100.0;

        long diskSize = 0;
        for (final FlushInfo info : segments) {
            diskSize += info.diskSize();
        }

        return String.format("Hash Key Index [segments=%d, buffer=%.1f%%, mem=%s, disk=%s, keys=%d, merge-time=%dms]",
                segments.size(), fill, LuceneUtils.formatBytes(memSize), LuceneUtils.formatBytes(diskSize), mergeKeys, LuceneUtils.nanosToMillis(mergeNanos));
    }

}
