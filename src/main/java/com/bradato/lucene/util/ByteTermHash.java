/*
 * Assigns each distinct byte term a dense ordinal 1, 2, 3 and so on, in order of first insertion.
 * Term bytes live in a ByteBlockBuilder, offsets[ordinal] records where each term starts there,
 * and the open-addressed hash array maps slots to ordinals, with 0 marking an empty slot. Lookups
 * and inserts probe from the low bits of a murmur hash with an odd step, and the table doubles
 * once it is half full. After adding, compact packs the ordinals into the first size slots and
 * sort orders them by term bytes, using an MSD radix pass that hands small partitions to
 * quicksort. sortExternal does the same on a fresh array, and bisectLeft searches an array sorted
 * this way.
 */
package com.bradato.lucene.util;

import com.bradato.lucene.store.TempFileChannel;
import com.bradato.lucene.util.resources.DummyResources;
import com.bradato.lucene.util.resources.Resources;

import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;

import org.apache.lucene.util.ArrayUtil;
import org.apache.lucene.util.BytesRef;

/**
 * Open addressing hash of binary terms, mapping each distinct term to an ordinal starting at 1.
 *
 */
public final class ByteTermHash implements TermHash {
    /**
     * Fixed seed, so a term hashes to the same slot sequence in add, get and rehash.
     */
    private static final int HASH_SEED = 0;
    /**
     * One histogram bucket per radix value, indexed 0 through 256 by what getRadix returns.
     */
    private static final int HIST_SIZE = 257;
    /**
     * Also caps the radix recursion depth; partitions that reach it finish with quicksort.
     */
    private static final int HIST_LEVELS = 8; // Number of bytes in a long
    /**
     * Inclusive limit: a 4096-byte term is accepted and a 4097-byte term makes add throw.
     */
    public static final int MAX_TERM_LENGTH = 4096;

    /**
     * Shared by the sorts and bisectLeft, so bisectLeft gives correct results only on arrays
     * ordered by sort or sortExternal.
     */
    private static final Comparator<BytesRef> comparator = BytesRef.getUTF8SortedAsUnicodeComparator();

    private final Resources malloc;
    private final ByteBlockBuilder keys;
    /**
     * Indexed by ordinal; slot 0 is never written because ordinals start at 1.
     */
    private int[] offsets;
    /**
     * Maps slot to ordinal; its length is capacity, always a power of two.
     */
    private int[] hash;
    private int capacity;
    private int hashShift;
    private int hashMask;
    /**
     * Number of distinct terms, which is also the highest ordinal handed out so far.
     */
    private int size = 0;
    /**
     * Counts the extra slots add visits after the first; get does not add to it.
     */
    private int probes = 0;
    private int maxTermLength = 0;

    /**
     * Four bytes per added term for its offsets entry; getMemoryUsage adds keys.size() to this.
     */
    private long memUsage = 0;

    /**
     * Scratch refs: compareLeft serves rehash, writeTerm and the sort comparisons, and
     * compareRight serves equals and bisectLeft.
     */
    private final BytesRef compareLeft = new BytesRef();
    private final BytesRef compareRight = new BytesRef();
    private final BytesRef numericTerm = new BytesRef(Long.BYTES);

    /**
     *
     * A histogram struct. used for indexing bucket things.
     *
     */
    public static final class Hist {
        /**
         * An array of hist arrays.
         */
        private final int[][] hist = new int[HIST_LEVELS][];

        /**
         *  The end offsets of the current buckets.
         */
        private final int[] endOffsets = new int[HIST_SIZE];

        /**
         * The length of the binary string prefix to exclude from comparisons
         */
        private int prefixLength = 0;

        /**
         * The pivot term for the current partition.
         */
        private final BytesRef pivot = new BytesRef();

        /**
         * Returns (and clears) the hist segment for the given level.
         */
        public int[] get(int level) {
            // Histograms are allocated lazily, one per radix level, and reused by later sorts that
            // share this Hist.
            int[] h = hist[level];
            if (h == null) {
                h = new int[HIST_SIZE];
                hist[level] = h;
            }
            else Arrays.fill(h, 0);

            return h;
        }
    }

    public ByteTermHash(ByteBlockBuilder blockPool) {
        this(DummyResources.get(), blockPool);
    }

    public ByteTermHash(ByteBlockBuilder.BlockSize blockSize) {
        this(DummyResources.get(), new ByteBlockBuilder(DummyResources.get(), blockSize));
    }

    public ByteTermHash(Resources resources) {
        this(resources, new ByteBlockBuilder(resources, ByteBlockBuilder.BlockSize.BLOCK_16K));
    }

    /**
     * Both the table and the offsets array start with 16 entries (shift 4).
     */
    public ByteTermHash(Resources resources, ByteBlockBuilder blockPool) {
        malloc = resources;
        keys = blockPool;
        hashShift = 4;
        capacity = 1 << hashShift;
        hashMask = capacity - 1;
        offsets = malloc.newIntArray(capacity);
        hash = malloc.newIntArray(capacity);
    }

    @Override
    public int probes() {
        return probes;
    }

    @Override
    public int maxTermLength() {
        return maxTermLength;
    }

    public ByteBlockBuilder getBlocks() {
        return keys;
    }

    @Override
    public long getMemoryUsage() {
        return keys.size() + memUsage;
    }

    /**
     * Returns the size
     */
    @Override
    public int size() {
        return size;
    }

    /**
     * Resets all state data, allows reuse of the underlying goo
     */
    @Override
    public void clear() {
        // Capacity and offsets keep their grown sizes; zeroing hash empties every slot, and
        // because ordinals restart at 1, old offsets entries are overwritten as terms are added
        // again.
        maxTermLength = 0;
        memUsage = 0;
        size = 0;
        Arrays.fill(hash, 0);
        keys.clear();
    }

    /**
     * Closes the underlying resources
     */
    @Override
    public void close() {
        keys.close();
    }

    /**
     * Looks up the given key and returns the ordinal mapped to that value or 0 if there isn't a mapping.
     */
    public int get(BytesRef key) {
        // Same probe sequence as add: start at the low bits of the hash, then step by (hashCode >>
        // 8) | 1. That step is odd, so it is coprime with the power-of-two capacity and the walk
        // can reach every slot; because the table stays under half full, the walk meets an empty
        // slot and stops.
        int hashCode = HashUtils.murmur(key, HASH_SEED);
        int code = hashCode;
        int index = code & hashMask;

        int termId = hash[index];
        while (termId != 0) {
            if (equals(key, termId)) {
                return termId;
            }
            code += (hashCode >> 8) | 1;
            index = code & hashMask;
            termId = hash[index];
        }

        return 0;
    }

    public boolean contains(BytesRef key) {
        return get(key) != 0;
    }

    /**
     * Add the given numeric key to the hash table. See {@link BinaryUtils#encodeLong}
     */
    @Override
    public int add(long term) {
        // Encodes into the reusable eight-byte numericTerm buffer before adding.
        BinaryUtils.encodeLong(numericTerm, term);
        return add(numericTerm);
    }

    /**
     * Add the given key to the hash table.
     */
    public int add(CharSequence text) {
        // The text is encoded to UTF-8 first.
        return add(new BytesRef(text));
    }

    /**
     * Add the given key to the hash table.
     */
    @Override
    public int add(BytesRef text) {
        int length = text.length;
        if (length > MAX_TERM_LENGTH) {
            throw new IllegalArgumentException("Key length must be less than " + MAX_TERM_LENGTH + " was " + length);
        }

        // Tracks the longest term seen, even when the term turns out to be a duplicate.
        maxTermLength = Math.max(length, maxTermLength);

        int hashCode = HashUtils.murmur(text, HASH_SEED);
        int code = hashCode;
        int index = code & hashMask;

        int termId = hash[index];
        // An equal stored term returns its existing ordinal, so duplicates never grow size.
        while (termId != 0) {
            if (equals(text, termId)) {
                return termId;
            }
            code += (hashCode >> 8) | 1;
            index = code & hashMask;
            termId = hash[index];
            probes++;
        }

        // The new ordinal is the incremented size, placed in the empty slot where the probe ended.
        ++size;
        hash[index] = termId = size;
        // Because offsets is indexed directly by ordinal, it grows when the new ordinal equals its
        // length; with the initial length of 16, that happens on the 16th distinct term. The old
        // length is then passed back to freeIntArray.
        if (termId == offsets.length) {
            int offsetsLength = offsets.length;
            offsets = malloc.copyOf(offsets, ArrayUtil.oversize(offsets.length + 1, Integer.BYTES));
            malloc.freeIntArray(offsetsLength);
        }

        // Term bytes are appended to keys, and offsets records where they start, so later reads
        // need only the ordinal.
        offsets[termId] = keys.writeString(text);
        memUsage += Integer.BYTES;

        // Keeps the load at most one half: with 16 slots, the 8th term doubles the table to 32, so
        // after any add fewer than half the slots are used.
        if (termId * 2 == capacity) rehash();
        return termId;
    }

    /**
     * Rebuilds the table at twice the size by reinserting ordinals 1 to size in order, rereading
     * each term from keys to recompute its hash. Every stored term is distinct, so no equality
     * check is needed and each term takes the first empty slot on its probe path.
     */
    private void rehash() {
        hash = null;
        malloc.freeIntArray(capacity);
        hashShift++;
        capacity = 1 << hashShift;
        hashMask = capacity - 1;
        hash = malloc.newIntArray(capacity);
        for (int termId = 1; termId <= size; ++termId) {
            keys.readString(compareLeft, offsets[termId]);
            int hashCode = HashUtils.murmur(compareLeft, HASH_SEED);
            int code = hashCode;
            int index = code & hashMask;
            while (hash[index] != 0) {
                code += (hashCode >> 8) | 1;
                index = code & hashMask;
            }
            hash[index] = termId;
        }
    }

    /**
     * @return the term ordinal at the specified index, or 0 if this partition is empty for that index.
     */
    @Override
    public int get(int i) {
        // Raw slot read that returns 0 for an empty slot; after compact or sort, slots 0 through
        // size - 1 hold the ordinals in that order.
        return hash[i];
    }

    /**
     * Returns the offset for the given term.
     */
    public int getOffset(int termId) {
        return offsets[termId];
    }

    /**
     * Returns the term for the ordinal
     */
    @Override
    public BytesRef getTerm(BytesRef buffer, int termId) {
        keys.readString(buffer, offsets[termId]);
        return buffer;
    }

    @Override
    public void writeTerm(TempFileChannel out, int termId) throws IOException {
        keys.readString(compareLeft, offsets[termId]);
        // The length prefix comes first, so a reader knows how many bytes follow.
        out.writeVInt(compareLeft.length);
        out.writeBytes(compareLeft.bytes, compareLeft.offset, compareLeft.length);
    }

    /**
     * Rehydrates the hash so that all elements are together with no empty buckets
     */
    @Override
    public void compact() {
        // Overwrites the first size slots with ordinals 1 to size in insertion order, replacing
        // the probe layout that get(BytesRef) and add rely on.
        for (int i = 0; i < size; i++)
            hash[i] = i + 1;
    }

    @Override
    public void sort() {
        // Sorts only the first size slots, so compact must run first to put every ordinal there.
        rsort(new Hist(), hash, 0, size, 0, 0);
    }

    /*
     * Sorts an external array (Not hash).
     */
    public int[] sortExternal(Hist hist) {
        // Works on a fresh array of ordinals 1 to size and leaves the hash table untouched for
        // further lookups.
        int[] terms = new int[size];
        for (int i = 0; i < size; i++)
            terms[i] = i + 1;
        rsort(hist, terms, 0, terms.length, 0, 0);
        return terms;
    }

    /**
     * MSD radix sort over index[startOffset, startOffset + count); bIndex is the byte position
     * being bucketed, and level is the recursion depth that selects a histogram.
     */
    private void rsort(Hist hist, final int[] index, int startOffset, int count, int level, int bIndex) {

        // Partitions under 257 terms, or at the depth limit, go to quicksort. Every term here was
        // bucketed on the same first bIndex bytes, so comparisons skip that shared prefix.
        if (level == HIST_LEVELS || count < HIST_SIZE) {
            hist.prefixLength = bIndex;
            qsort(hist, index, startOffset, count);
            return;
        }

        int[] h = hist.get(level);
        int[] endOffsets = hist.endOffsets;

        for (int i = 0; i < count; i++) {
            // The first pass counts how many terms fall into each radix bucket for byte bIndex.
            int b = keys.getRadix(offsets[index[startOffset + i]], bIndex);
            h[b]++;
        }

        int o = 0;
        for (int i = 0; i < HIST_SIZE; i++) {
            int c = h[i];
            if (c == count) {
                // All terms share this byte: skip it without using up a level
                rsort(hist, index, startOffset, count, level, bIndex + 1);
                return;
            }
            // Turns counts into ranges: h[i] becomes the bucket start and endOffsets[i] its end.
            // Counts 2, 0 and 3 give the ranges [0,2), [2,2) and [2,5).
            h[i] = o;
            o += c;
            endOffsets[i] = o;
        }

        // Swap elements to reflect index order.
        for (int i = 0; i < HIST_SIZE; i++) {
            int end = endOffsets[i];
            // Permutes in place: the term at the front of bucket i is swapped into the next free
            // position of its own bucket b, and h[b] advances, until bucket i's front reaches its
            // end. Afterwards each h[i] holds the end of bucket i, which is the start of bucket i
            // + 1.
            for (int j = h[i]; j < end; j = h[i]) {
                int b = keys.getRadix(offsets[index[startOffset + j]], bIndex);
                swap(index, startOffset, j, h[b]);
                h[b]++;
            }
        }

        // Recurses into buckets 1 through 256, each spanning [h[i - 1], h[i]); bucket 0 keeps its
        // order. Because h is read after the recursive calls, each level needs its own histogram,
        // whereas endOffsets can be shared since it is no longer used at this point.
        int start = h[0];
        for (int i = 1; i < HIST_SIZE; i++) {
            int end = h[i];

            int c = end - start;
            // A bucket with one term or none is already sorted.
            if (c > 1) {
                rsort(hist, index, startOffset + start, c, level + 1, bIndex + 1);
            }
            start = end;
        }
    }

    /**
     * Insertion sorts the terid indices in offset/count range using histogram comparisons
     */
    private void isort(Hist hist, int[] index, int offset, int count) {
        // Each term in turn becomes the pivot and is swapped left past every earlier term that
        // compares greater.
        for (int i = 1; i < count; i++) {
            setPivot(hist, index[offset + i]);
            for (int j = i; j > 0 && comparePivot(hist, index[offset + j - 1]) > 0; j--) {
                swap(index, offset, j, j - 1);
            }
        }
    }

    private void qsort(Hist hist, final int[] terms, int offset, int count) {

        // Below 8 terms, insertion sort is used instead.
        if (count < 8) {
            isort(hist, terms, offset, count);
            return;
        }

        // median() leaves the chosen term in hist.pivot
        int mid = partition(hist, terms, offset, count);

        // The chosen term is parked in slot 0 while a scans up past smaller terms and b scans down
        // past larger ones, swapping pairs that are out of place.
        int partition = terms[offset + mid];
        swap(terms, offset, 0, mid);

        int a = 1;
        int b = count - 1;

        while (true) {
            while (a <= b && comparePivot(hist, terms[offset + a]) < 0)
                a++;
            while (b >= a && comparePivot(hist, terms[offset + b]) > 0)
                b--;
            if (a > b)
                break;

            swap(terms, offset, a, b);
            a++;
            b--;
        }

        // Moves the chosen term to position b; slots [0, b) and [a, count) are then sorted
        // recursively.
        terms[offset] = terms[offset + b];
        terms[offset + b] = partition;

        if (b > 1)
            qsort(hist, terms, offset, b);
        if (count - a > 1)
            qsort(hist, terms, offset + a, count - a);

    }

    private int partition(Hist hist, final int[] terms, int offset, int count) {
        // Takes the median of three from the first, middle and last positions. Above 40 terms,
        // each of those three is itself a median of three samples spaced count / 8 apart: count 48
        // gives s = 6 and samples 0, 6, 12 / 18, 24, 30 / 35, 41, 47.
        int m = count >> 1;
        int l = 0;
        int n = count - 1;

        if (count > 40) {
            int s = count / 8;
            l = median(hist, terms, offset, l, l + s, l + 2 * s);
            m = median(hist, terms, offset, m - s, m, m + s);
            n = median(hist, terms, offset, n - 2 * s, n - s, n);
        }
        return median(hist, terms, offset, l, m, n);
    }

    /**
     * setPivot loads a candidate into hist.pivot, and comparePivot reads the other term into
     * compareLeft. When a is picked, its already-read compareLeft view is copied into the pivot
     * instead of being read again.
     */
    private int median(Hist hist, final int[] terms, int offset, int a, int b, int c) {
        int at = terms[offset + a];
        int bt = terms[offset + b];
        int ct = terms[offset + c];

        setPivot(hist, bt);

        if (comparePivot(hist, at) < 0) {
            if (comparePivot(hist, ct) > 0) {
                return b;
            }
            setPivot(hist, ct);
            if (comparePivot(hist, at) < 0) {
                return c;
            }

            hist.pivot.offset = compareLeft.offset;
            hist.pivot.length = compareLeft.length;
            hist.pivot.bytes = compareLeft.bytes;

            return a;
        }

        if (comparePivot(hist, ct) > 0) {
            return b;
        }
        setPivot(hist, ct);
        if (comparePivot(hist, at) < 0) {
            hist.pivot.offset = compareLeft.offset;
            hist.pivot.length = compareLeft.length;
            hist.pivot.bytes = compareLeft.bytes;

            return a;

        }
        return c;
    }

    private void swap(final int[] terms, int offset, int a, int b) {
        int tmp;
        tmp = terms[offset + a];
        terms[offset + a] = terms[offset + b];
        terms[offset + b] = tmp;
    }

    /**
     * Loads a term as the pivot without the prefix that the current partition shares.
     */
    private void setPivot(Hist hist, int termId) {
        keys.readString(hist.pivot, offsets[termId]);
        hist.pivot.offset += hist.prefixLength;
        hist.pivot.length -= hist.prefixLength;
    }

    /**
     * Negative when the term sorts before the pivot and positive when after, both compared without
     * the shared prefix.
     */
    private int comparePivot(Hist hist, int termId) {
        keys.readString(compareLeft, offsets[termId]);
        compareLeft.offset += hist.prefixLength;
        compareLeft.length -= hist.prefixLength;
        return comparator.compare(compareLeft, hist.pivot);
    }

    /**
     * Byte-for-byte equality with the term stored under termId.
     */
    public boolean equals(BytesRef text, int termId) {
        keys.readString(compareRight, offsets[termId]);
        return text.bytesEquals(compareRight);
    }

    /**
     * Binary search over a sorted ordinal array. c < 1 moves left whenever text is at most the
     * probed term, so the result is the first position whose term is not less than text: for terms
     * a, b, b, c it returns 1 for text b and 4 for text d.
     */
    public int bisectLeft(int[] terms, BytesRef text) {
        int startOffset = 0;
        int endOffset = terms.length;

        while (startOffset < endOffset) {
            int m = (startOffset + endOffset) >>> 1;
            keys.readString(compareRight, offsets[terms[m]]);
            int c = comparator.compare(text, compareRight);
            if (c < 1) {
                endOffset = m;
            }
            else {
                startOffset = m + 1;
            }
        }
        return endOffset;
    }
}
