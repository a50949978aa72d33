package com.bradato.lucene.util;

/**
 * A special-purpose open-address hash table with double hashing for storing integers.
 * Open address tables are sized to some power of 2 and use a slightly larger
 * array than the requested capacity, as given by the inverse load factor.
 * <p>
 * IntegerHashSet is designed to work with bounded sets of non-negative
 * integers such as document or term IDs. The values -1 and -2 are used as
 * markers for empty and cleared slots and therefore are not valid values to
 * store in the set.
 * </p>
 * <p>
 * <b>IMPORTANT:</b> this structure is intended to store sets of documents & terms.
 * It is <strong>important</strong> that you use the constructor that specifies
 * how large the set can get and only insert as many documents as you define.
 * Adding beyond the capacity throws a RuntimeException. A table without any
 * empty slot can make lookups loop forever.
 * </p>
 */
public final class IntegerHashSet {
    /**
     * The value used to represent an unoccupied spot in the hash table.
     */
    public static final int EMPTY = -1;

    /**
     * The value used to represent a formerly occupied spot in the hash table.
     */
    public static final int CLEAR = -2;

    /**
     * The shift applied to a value to derive its probe step.
     */
    public static final int PROBE = 8;

    /**
     * Length is a power of two, so bitmask is length-1 and "x & bitmask" gives a slot index in
     * range for any int, negatives included.
     */
    private final int[] slots;
    private final int capacity;
    private final int bitmask;

    /**
     * adds only grows, while remove() lowers size. When they differ, at least one CLEAR slot
     * exists and contains() takes the bounded lookup.
     */
    private int adds = 0; // Total inserts
    private int size = 0; // Active elements


    /**
     * Example: capacity 100 and inverseLoadFactor 1.5 round up to 128, which is below 150, so 256
     * slots are used. Non-positive capacities go through getNextHighestPowerOfTwo unchanged.
     */
    public IntegerHashSet(int capacity, float inverseLoadFactor) {
        if(inverseLoadFactor < 1) {
            throw new IllegalArgumentException("Inverse Load Factor must be greater than 1");
        }

        int length = getNextHighestPowerOfTwo(capacity);
        // Doubling once is enough, as long as inverseLoadFactor is at most 2.
        if(length <= capacity * inverseLoadFactor) {
            length = length << 1;
        }

        this.slots = new int[length];
        this.capacity = capacity;
        this.bitmask = slots.length-1;

        // Set all slots to EMPTY.
        for(int i = 0; ; i++) {
            try {
                slots[i] = EMPTY;
            }catch(ArrayIndexOutOfBoundsException e) {
                break;
            }
        }
    }

    public IntegerHashSet(int[] values, float inverseLoadFactor) {
        this(values, values.length, inverseLoadFactor);
    }

    /**
     * Inserts without checking for duplicates or capacity. Each value is counted once in size,
     * even if it is repeated.
     */
    public IntegerHashSet(int[] values, int count, float inverseLoadFactor) {
        this(count, inverseLoadFactor);

        // Populate the table.
        for(int i = count; --i >= 0; ) {
            int doc = values[i];
            int k = doc & this.bitmask;

            while(slots[k] >= 0) {
                // The step (doc >> PROBE) | 1 is always odd. With a power-of-two length an odd
                // step visits every slot before repeating. Example: doc 300 in 256 slots starts at
                // 44 and steps by 1.
                k = (k+((doc >> PROBE) | 1)) & this.bitmask;
            }
            slots[k] = doc;
        }

        // Nothing has been removed yet, so the table holds no CLEAR slots and fastGet can be used.
        size = count;
        adds = size;
    }

    /**
     * A rather low-level method which returns the internal data structure of
     * this set. This will include any EMPTY or CLEAR entries so this should
     * be used with extreme care.
     * @return the slots of this set
     */
    public int[] slots() {
        return slots;
    }

    /**
     * Returns the active elements of this hash set as an array.
     * @return the active elements
     */
    public int[] toArray() {
        // Fills from the highest slot down, so the output order follows the table layout and is
        // not sorted.
        int[] output = new int[size];

        int x = 0;
        for(int i = slots.length; --i >= 0; ) {
            int slot = slots[i];
            if(slot >= 0) {
                output[x] = slot;
                x++;
            }
        }

        return output;
    }

    /**
     * Stops only at EMPTY or a match. Without any EMPTY slot a missing value would probe forever.
     */
    public boolean fastGet(int doc) {
        int k = doc & this.bitmask;

        // Check slots until one is EMPTY or the VALUE is found
        for(int slot = slots[k]; ; slot = slots[k]) {
            if(slot != EMPTY) {
                if(slot == doc) {
                    return true;
                }
            }else {
                break;
            }
            k = (k+((doc >> PROBE) | 1)) & this.bitmask;
        }

        return false;
    }

    public boolean contains(int doc) {
        // Only when nothing was removed. CLEAR slots do not end a probe, so after a removal the
        // search also stops after one full cycle.
        if(size == adds) {
            return fastGet(doc);
        }else {
            // Track the starting point so we can check to see if we made a full
            // round trip through the array.
            int k1 = doc & this.bitmask;
            int k = k1;

            while(true) {
                int slot = slots[k];
                if(slot != EMPTY) {
                    if(slot == doc) {
                        return true;
                    }
                }else {
                    return false;
                }

                k = (k+((doc >> PROBE) | 1)) & this.bitmask;
                if(k == k1) {
                    break;
                }
            }
        }

        return false;
    }

    /**
     * Takes any non-negative slot as occupied, so new values can reuse CLEAR slots. Duplicates are
     * not checked here.
     */
    public void add(int doc) {
        if(size < capacity) {
            increment();

            int k = doc & this.bitmask;
            while(slots[k] >= 0) {
                k = (k+((doc >> PROBE) | 1)) & this.bitmask;
            }

            slots[k] = doc;
        }else {
            throw new RuntimeException("capacity exceeded");
        }
    }

    /**
     * Returns false if doc is already present. A CLEAR slot does not stop the scan, so a value
     * further along the chain is still found.
     */
    public boolean addUnique(int doc) {
        // Track the starting point so we can check to see if we made a full
        // round trip through the array.
        int k1 = doc & this.bitmask;
        int k = k1;

        do {
            int slot = slots[k];
            if(slot != doc) {
                if(slot == EMPTY) {
                    if(size < capacity) {
                        slots[k] = doc;
                        increment();
                    }else {
                        throw new RuntimeException("capacity exceeded");
                    }
                    return true;
                }
            }else {
                return false;
            }

            k = (k+((doc >> PROBE) | 1)) & this.bitmask;
        }while(k != k1);

        // Reached only after a full cycle with no EMPTY slot and no match.
        add(doc);
        return true;
    }

    private void increment() {
        ++size;
        ++adds;
    }

    /**
     * Removes a value by marking its slot as CLEAR.
     * @param doc the value to remove
     * @return true if the value was found and removed
     */
    public boolean remove(int doc) {
        // Cannot remove a value if the set is empty.
        if(size > 0) {
            // Track the starting point so we can check to see if we made a full
            // round trip through the array.
            int k1 = doc & this.bitmask;
            int k = k1;

            do {
                int probe = slots[k];
                if(probe == doc) {
                    // Marks the slot CLEAR rather than EMPTY, so lookups for values stored later
                    // in the same probe chain still step past it.
                    slots[k] = CLEAR;
                    --size;
                    return true;
                }else if(probe == EMPTY) {
                    return false;
                }
                k = (k+((doc >> PROBE) | 1)) & this.bitmask;
            }while(k != k1);
        }

        return false;
    }

    public int size() {
        return size;
    }

    public String toString() {
        StringBuilder buffer = new StringBuilder();
        buffer.append("[");
        buffer.append(toString(0));
        for(int i = 1; i < slots.length; i++) {
            buffer.append(",").append(toString(i));
        }
        buffer.append("]");
        return buffer.toString();
    }

    private String toString(int index) {
        int slot = slots[index];
        if(slot == EMPTY) {
            return "E";
        }else if(slot == CLEAR) {
            return "C";
        }else {
            return Integer.toString(slot);
        }
    }

    /**
     * Finds the next highest power of 2 by smearing the highest set bit.
     * @param v the value to round up
     * @return int
     */
    public static int getNextHighestPowerOfTwo(int v) {
        // Smears the top bit into every lower bit, then adds one. Example: 100 becomes 99, then
        // 127, then 128. An exact power such as 128 is returned unchanged.
        v--;
        v |= v >> 1;
        v |= v >> 2;
        v |= v >> 4;
        v |= v >> 8;
        v |= v >> 16;
        v++;

        // Inputs above 2^30 wrap around to 0 here, and 0 is turned into 1.
        if(v == 0) { // Overflow condition.
            v = 1;
        }
        return v;
    }
}
