/*
 * Counts occurrences of long keys in an open-addressing hash table whose parallel keys and counts
 * arrays have a power-of-two length, with a zero count marking an empty slot. add hashes with
 * murmur, probes by double hashing, and doubles the table once it is half full, refusing to grow
 * past maxCapacity. sort rearranges the same arrays into a dense, key-ordered prefix of size
 * entries, read back through getKey and getCount. After sort the arrays are no longer a hash
 * table, so clear must come before further adds.
 */
package com.bradato.lucene.util;

import com.bradato.lucene.util.resources.DummyResources;
import com.bradato.lucene.util.resources.Resources;

import java.util.Arrays;

public class NumericSet {
    private static final int HASH_SEED = 0;

    private final Resources malloc;
    private long[]          keys;
    private int[]           counts;
    private int             size = 0;
    private int             probes = 0;

    private final int       maxCapacity;
    private int             maxSize;
    private int             hashMask;


    public NumericSet(int initialCapacity, int maxCapacity) {
        this(DummyResources.get(), initialCapacity, maxCapacity);
    }

    public NumericSet(Resources malloc, int initialCapacity, int maxCapacity) {
        this.malloc = malloc;
        this.maxCapacity = maxCapacity;

        // Rounds up to a power of two, at least 4, so hashMask can stand in for a modulo: 4 stays
        // 4, 5 gives highestOneBit 4 and is shifted to 8, and 100 gives 64, then 128.
        int capacity = Integer.highestOneBit(Math.max(4, initialCapacity));
        if(capacity != initialCapacity) capacity <<= 1;

        hashMask = capacity - 1;
        // maxSize is half the capacity, a load factor of 0.5, so at least one empty slot always
        // exists to end a probe chain.
        maxSize = capacity >> 1;
        keys = malloc.newLongArray(capacity);
        counts = malloc.newIntArray(capacity);
    }

    public int size() {
        return size;
    }

    public int capacity() {
        return keys.length;
    }

    public long getKey(int index) {
        return keys[index];
    }

    public int getCount(int index) {
        return counts[index];
    }

    public void clear() {
        // Only counts are reset; a zero count is what marks a slot empty, so the stale keys are
        // ignored.
        Arrays.fill(counts, 0);
        size = 0;
    }

    public boolean add(long key) {
        int hashCode = HashUtils.murmur(key, HASH_SEED);
        int code = hashCode;
        int index = code & hashMask;
        int count = counts[index];
        // Walks the probe chain until it finds an empty slot or the key. The step (hashCode >> 8)
        // | 1 is always odd, and an odd step over a power-of-two table visits every slot before it
        // repeats.
        while(count != 0) {
            if(key == keys[index]) {
                // A count already at Integer.MAX_VALUE would overflow, so add reports false and
                // leaves it unchanged.
                if(count == Integer.MAX_VALUE) return false;

                counts[index] = count + 1;
                return true;
            }
            code += (hashCode >> 8) | 1;
            index = code & hashMask; // double hashing
            count = counts[index];
            probes++;
        }
        // Inserting into a table at half capacity doubles it instead; rehash places the new key
        // itself, so the index found above is discarded. Returns false without inserting when
        // doubling would exceed maxCapacity.
        if(size == maxSize) {
            int newCapacity = keys.length << 1;
            if(newCapacity > maxCapacity) {
                return false;
            }
            rehash(newCapacity, key);
            size++;
        } else {
            keys[index] = key;
            counts[index] = 1;
            size++;
        }
        return true;
    }

    /**
     * Places newKey with count 1 at its home slot first, which needs no probe because the new
     * table is empty. It then reinserts every occupied old slot with its count, probing around
     * taken slots. The old arrays are freed by length only after the fields point to the new ones.
     */
    private void rehash(int newCapacity, long newKey) {
        hashMask = newCapacity - 1;
        maxSize = newCapacity >> 1;
        long[] newKeys = malloc.newLongArray(newCapacity);
        int[] newCounts = malloc.newIntArray(newCapacity);

        // add the new key first
        int newKeyIndex = HashUtils.murmur(newKey, HASH_SEED) & hashMask;
        newKeys[newKeyIndex] = newKey;
        newCounts[newKeyIndex] = 1;

        for(int i=0; i < keys.length; i++) {
            int count = counts[i];
            if(count != 0) {
                long key = keys[i];
                int hashCode = HashUtils.murmur(key, HASH_SEED);
                int code = hashCode;
                int index = code & hashMask;
                while(newCounts[index] != 0) {
                    code += (hashCode >> 8) | 1;
                    index = code & hashMask; // double hashing
                }
                newKeys[index] = key;
                newCounts[index] = count;
            }
        }
        
        // free the old arrays        
        int oldCapacity = keys.length;
        keys = newKeys;
        malloc.freeLongArray(oldCapacity);
        counts = newCounts;
        malloc.freeIntArray(oldCapacity);
    }

    /**
     * Moves occupied entries to the front with two pointers: i stops at the first empty slot, j at
     * the last occupied one, and the entry at j is copied into i. With counts [1,0,3,0,2], the 2
     * at index 4 moves to index 1, giving [1,2,3,0,2]; only the first size entries matter.
     */
    private void compact() {
        int i=0, j=keys.length - 1;
        while(i < j) {
            while(counts[i] != 0 && i < j) i++;
            while(counts[j] == 0 && i < j) j--;
            if(i < j) {
                keys[i] = keys[j];
                counts[i] = counts[j];
                i++;
                j--;
            }
        }
    }

    /**
     * compact must run first because qsort only sorts indices 0 through size-1.
     */
    public void sort() {
        compact();
        qsort(0, size);
    }

    /**
     * Insertion sort of count entries starting at offset; swap moves keys and counts together, so
     * each count stays with its key.
     */
    private void isort(int offset, int count) {
        for(int i=1; i < count; i++) {
            long value = keys[offset + i];
            for(int j=i; (j > 0) && (keys[offset + j - 1] > value); j--) {
                swap(offset, j, j - 1);
            }
        }
    }

    /**
     * In-place quicksort; ranges under 25 entries go to insertion sort. The pivot is parked at
     * position 0, a and b scan inward swapping out-of-place pairs, and the pivot then moves to b.
     * The ranges before b and from a onward are sorted recursively.
     */
    private void qsort(int offset, int count) {
        if(count < 25) {
            isort(offset, count);
            return;
        }

        int mid = partition(offset, count);
        long partitionKey = keys[offset + mid];
        int partitionValue = counts[offset + mid];

        swap(offset, 0, mid); // put at the beginning

        int a=1, b=count-1;
        while(true) {
            while((a <= b) && (keys[offset + a] < partitionKey)) a++;
            while((b >= a) && (keys[offset + b] > partitionKey)) b--;
            if(a > b) break;
            
            swap(offset, a, b);
            a++;
            b--;
        }
        // The entry at b is not greater than the pivot, so it moves to the front, and the pivot
        // saved in partitionKey and partitionValue takes its place.
        keys[offset] = keys[offset + b];
        keys[offset + b] = partitionKey;

        counts[offset] = counts[offset + b];
        counts[offset + b] = partitionValue;

        if(b > 1) qsort(offset, b);
        if(count - a > 1) qsort(offset + a, count - a);
    }

    /**
     * Returns the median of the first, middle and last entries. Ranges over 40 first replace each
     * of the three with a median of three samples spaced count/8 apart.
     */
    private int partition(int offset, int count) {
        int m = count >> 1;
        int l = 0;
        int n = count - 1;
        if(count > 40) {
            int s = count / 8;
            l = median(offset, l, l + s, l + 2*s);
            m = median(offset, m - s, m, m + s);
            n = median(offset, n - 2*s, n - s, n);
        }
        return median(offset, l, m, n);
    }

    /**
     * Returns whichever of the three positions holds the middle key.
     */
    private int median(int offset, int a, int b, int c) {
        long at = keys[offset + a];
        long bt = keys[offset + b];
        long ct = keys[offset + c];
        if (at < bt) {
            return bt < ct ? b : (at < ct ? c : a);
        } else {
            return bt < ct ? b : (at < ct ? a : c);
        }
    }

    private void swap(int offset, int a, int b) {
        long tmpKey = keys[offset + a];
        keys[offset + a] = keys[offset + b];
        keys[offset + b] = tmpKey;

        int tmpCount = counts[offset + a];
        counts[offset + a] = counts[offset + b];
        counts[offset + b] = tmpCount;
    }
}
