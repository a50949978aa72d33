/*
 * Assigns dense ids to distinct long terms and can list them in ascending numeric order. add
 * hashes a term with murmur and double-hashes into hash, an int table of term ids in which 0 means
 * empty. values stores each term at its id, so ids start at 1 and values[0] is unused, and the
 * table doubles when half full. For sorted output, compact turns hash into the id list 1..size,
 * sort reorders it by term with a byte-wise radix sort, and get reads ids by sorted position.
 */
package com.bradato.lucene.util;

import com.bradato.lucene.store.TempFileChannel;
import com.bradato.lucene.util.resources.Resources;

import java.io.IOException;
import java.util.Arrays;

import org.apache.lucene.util.ArrayUtil;
import org.apache.lucene.util.BytesRef;

public final class NumericTermHash implements TermHash {
    private static final int HASH_SEED = 0;
    private static final int HIST_SIZE = 256;
    
    private final Resources malloc;
    private final int[]     hist;
    private final int[]     radixOffsets;
    private int[]           hash;
    private long[]          values;
    private int             capacity;
    private int             hashShift;
    private int             hashMask;
    private int             size = 0;
    private int             probes = 0;
    private long            mask = 0;
    private long            memUsage = 0;

    public NumericTermHash(Resources resources) {
        malloc = resources;
        // Starts with 16 slots; hashShift holds the exponent, so rehash doubles the table by
        // incrementing it.
        hashShift = 4;
        capacity = 1 << hashShift;
        hashMask = capacity - 1;
        values = malloc.newLongArray(capacity);
        hash = malloc.newIntArray(capacity);
        hist = malloc.newIntArray(HIST_SIZE);
        radixOffsets = malloc.newIntArray(HIST_SIZE);
    }

    public int probes() {
        return probes;
    }

    public int maxTermLength() {
        return 8;
    }

    public long getMemoryUsage() {
        return memUsage;
    }

    public int size() {
        return size;
    }

    /**
     * Zeroing hash empties the table and resets ids to start at 1; values keeps its length and old
     * contents, which later adds overwrite by id.
     */
    public void clear() {
        memUsage = 0;
        size = 0;
        mask = 0;
        Arrays.fill(hash, 0);
    }

    /**
     * Returns the byte size of all four arrays to malloc in one call, computed from their current
     * lengths before hash and values are dropped.
     */
    public void close() {
        long memSize = 
            Resources.sizeOfLongArray(values.length)
            + Resources.sizeOfIntArray(hash.length)
            + Resources.sizeOfIntArray(hist.length)
            + Resources.sizeOfIntArray(radixOffsets.length);
        hash = null;
        values = null;
        malloc.freeBytes(memSize);
    }

    public int add(BytesRef text) {
        throw new UnsupportedOperationException("Only numeric keys accepted");
    }

    public int add(long term) {
        int hashCode = HashUtils.murmur(term, HASH_SEED);
        int code = hashCode;
        int index = code & hashMask;
        int termId = hash[index];
        while(termId != 0) {
            if(term == values[termId]) {
                // this term is a duplicate
                return termId;
            }
            code += (hashCode >> 8) | 1;
            index = code & hashMask; // double hashing
            termId = hash[index];
            probes++;
        }

        // A new term gets the next id, so ids run 1..size in insertion order; index is the empty
        // slot where the probe stopped.
        size++;
        termId = size;

        hash[index] = termId;
        // The OR of every term lets sort find the highest byte that is nonzero in any term.
        mask |= term;

        // values is indexed by id, so its length must exceed termId; when they are equal, values
        // is copied into an oversized array and the old length is freed.
        if(termId == values.length) {
            int valuesLength = values.length;
            values = malloc.copyOf(values, ArrayUtil.oversize(values.length + 1, 4));
            malloc.freeLongArray(valuesLength);
        }

        values[termId] = term;

        // 4 = 4 bytes for term length, 8 = 8 bytes for term itself
        memUsage += 12;

        // load factor of 0.5: rehash once the table is half full
        if((termId << 1) == capacity) {
            rehash();
        }
        return termId;
    }

    /**
     * Frees the old table, doubles capacity and reinserts ids 1..size by probing for free slots.
     * No term comparisons are needed because values already holds distinct terms.
     */
    private void rehash() {
        hash = null;
        malloc.freeIntArray(capacity);
        hashShift++;
        capacity = 1 << hashShift;
        hashMask = capacity - 1;
        hash = malloc.newIntArray(capacity);
        for(int termId=1; termId <= size; termId++) {
            long term = values[termId];
            int hashCode = HashUtils.murmur(term, HASH_SEED);
            int code = hashCode;
            int index = code & hashMask;
            while(hash[index] != 0) {
                code += (hashCode >> 8) | 1;
                index = code & hashMask; // double hashing
            }
            hash[index] = termId;
        }
    }

    /**
     * Before compact this reads a raw slot, 0 when empty; after compact and sort, index is a
     * sorted position and the result is a term id for getTerm or writeTerm.
     */
    public int get(int index) {
        return hash[index];
    }

    public long getTerm(int termId) {
        return values[termId];
    }

    /**
     * Grows the buffer's array to 8 bytes if needed before encodeLong fills it.
     */
    public BytesRef getTerm(BytesRef buffer, int termId) {
        if(buffer.bytes.length < 8) buffer.bytes = new byte[8];
        return BinaryUtils.encodeLong(buffer, values[termId]);
    }

    /**
     * index is a term id here; the term is written as the fixed length 8 followed by its 8 bytes.
     */
    public void writeTerm(TempFileChannel out, int index) throws IOException {
        out.writeVInt(8); // fixed length
        out.writeLong(values[index]);
    }

    /**
     * Overwrites the hash table with ids 1..size in order, turning it into the index array that
     * sort permutes; lookups by add need a clear afterwards.
     */
    public void compact() {
        for(int i=0; i < size; i++) {
            hash[i] = i + 1;
        }
    }

    /**
     * Starts radix sorting at the highest byte that is set in any term, with prefixMask covering
     * that byte and all lower ones. Example: if every term is below 0x10000 and some term is at
     * least 0x100, shift stops at 8 and prefixMask is 0xFFFF. A negative term sets the top bit of
     * mask, so sorting starts at shift 56.
     */
    public void sort() {
        if(size <= 1) return; // already sorted
        int shift = 56;
        long prefixMask = 0xFFFFFFFFFFFFFFFFL;
        while((mask >>> shift) == 0) {
            shift -= 8;
            prefixMask >>>= 8;
        }
        rsort(hash, 0, size, shift, prefixMask);
    }

    /**
     * Splits the range into runs that share the bits above the current byte (~prefixMask). A run
     * whose values already rise strictly is skipped. An unsorted run under 256 entries is
     * insertion sorted; a larger one is bucketed on the current byte by bsort and then recursed
     * into on the next lower byte. The run still open when the loop ends is handled the same way.
     */
    private void rsort(int[] index, int baseOffset, int count, int bucketShift, long prefixMask) {
        int startOffset = 0;
        boolean sorted = true;
        long lastValue = values[index[baseOffset]];
        long lastPrefix = lastValue & ~prefixMask;
        long nextValue;
        long nextPrefix;
        for(int i=1; i < count; i++, lastValue = nextValue, lastPrefix = nextPrefix) {
            nextValue = values[index[baseOffset + i]];
            nextPrefix = nextValue & ~prefixMask;
            if(lastPrefix == nextPrefix) {
                sorted = sorted && (lastValue < nextValue);
            } else if(sorted) {
                sorted = true;
                startOffset = i;
            } else {
                int c = i - startOffset;
                if(c < HIST_SIZE) {
                    isort(index, baseOffset + startOffset, c);
                } else {
                    bsort(index, baseOffset + startOffset, c, bucketShift);
                    rsort(index, baseOffset + startOffset, c, bucketShift - 8, prefixMask >>> 8);
                }
                sorted = true;
                startOffset = i;
            }
        }
        if(!sorted) {
            int c = count - startOffset;
            if(c < HIST_SIZE) {
                isort(index, baseOffset + startOffset, c);
            } else {
                bsort(index, baseOffset + startOffset, c, bucketShift);
                rsort(index, baseOffset + startOffset, c, bucketShift - 8, prefixMask >>> 8);
            }
        } 
    }

    /**
     * Sorts count ids at startOffset in place by one byte. If every entry falls into a single
     * bucket it returns untouched, leaving the decision to the next byte. Otherwise hist becomes
     * each bucket's next free position and radixOffsets its end. Step 3 swaps the entry at a
     * bucket's free position into the free position of the bucket it belongs to, advancing that
     * position, until the bucket is full.
     */
    private void bsort(int[] index, int startOffset, int count, int shift) {
        Arrays.fill(hist, 0);
        // 1. build histogram
        for(int i=0; i < count; i++) {
            int b = getBucket(index, startOffset + i, shift);
            hist[b]++;
        }
        // 2. use contents of histogram as starting offsets per bucket
        int o = 0;
        for(int i=0; i < HIST_SIZE; i++) {
            int c = hist[i];
            if(c == count) {
                return;
            }
            hist[i] = o;
            o += c;
            radixOffsets[i] = o;
        }
        // 3. use histogram and radix offsets to move entries into the right buckets
        for(int i=0; i < HIST_SIZE; i++) {
            int end = radixOffsets[i];
            for(int j=hist[i]; j < end; j=hist[i]) {
                int b = getBucket(index, startOffset + j, shift);
                swap(index, startOffset, j, hist[b]);
                hist[b]++;
            }
        }
    }

    private int getBucket(int[] index, int offset, int shift) {
        // remap the values so negatives sort before positives
        long v = values[index[offset]] ^ 0x8000000000000000L;
        // Example at shift 56: -1 becomes 0x7FFF... and lands in bucket 0x7F, while 1 lands in
        // bucket 0x80.
        return (int) ((v >>> shift) & 0xFF);
    }

    /**
     * Insertion sort of the ids by term value; only ids move, and values stays in id order.
     */
    private void isort(int[] index, int offset, int count) {
        for(int i=1; i < count; i++) {
            long value = values[index[offset + i]];
            for(int j=i; (j > 0) && (values[index[offset + j - 1]] > value); j--) {
                swap(index, offset, j, j - 1);
            }
        }
    }
    
    private void swap(int[] terms, int offset, int a, int b) {
        int tmp = terms[offset + a];
        terms[offset + a] = terms[offset + b];
        terms[offset + b] = tmp;
    }
}
