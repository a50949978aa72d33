package com.bradato.platform.engine.process;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Which partitions each searcher slot opens, for every load factor a partition count allows.
 */
public class SearcherSlotsTest {

    @Test
    public void everyLoadFactorCoversEachPartitionOnceAndSlotsOnlyGainPartitions() {
        // 12 has the divisors 1, 2, 3, 4, 6 and 12, so six load factors are valid.
        int size = 12;
        SearcherSlots slots = new SearcherSlots(size);
        int lastLoadFactor = 1;
        // The load factor is the number of partitions per slot, giving size / loadFactor slots;
        // for example 12 / 4 gives 3 slots of 4.
        for (int loadFactor = 1; loadFactor <= size; loadFactor++) {
            if (size % loadFactor != 0) {
                // A load factor that does not divide the size, such as 5, has no slot layout at
                // all.
                assertNull(slots.getSearchers(loadFactor));
                continue;
            }
            int[] owner = new int[size];
            // -1 marks a partition that no slot owns yet.
            java.util.Arrays.fill(owner, -1);
            for (int slotId = 0; slotId < size / loadFactor; slotId++) {
                boolean[] mask = slots.getSearchers(slotId, loadFactor);
                int count = 0;
                for (int partId = 0; partId < size; partId++) {
                    if (mask[partId]) {
                        assertEquals("partition " + partId + " in two slots", -1, owner[partId]);
                        owner[partId] = slotId;
                        // getSlotId must be the inverse of the masks.
                        assertEquals(slotId, slots.getSlotId(partId, loadFactor));
                        count++;
                    }
                }
                assertEquals(loadFactor, count);
            }
            for (int partId = 0; partId < size; partId++) {
                assertTrue("partition " + partId + " not searched", owner[partId] != -1);
            }
            // a slot keeps the partitions it had at the last load factor (its engines stay open)
            for (int slotId = 0; slotId < size / loadFactor; slotId++) {
                boolean[] before = slots.getSearchers(slotId, lastLoadFactor);
                boolean[] now = slots.getSearchers(slotId, loadFactor);
                for (int partId = 0; partId < size; partId++) {
                    assertTrue("slot " + slotId + " lost partition " + partId, !before[partId] || now[partId]);
                }
            }
            lastLoadFactor = loadFactor;
        }
        // slot ids wrap around by rows; ids past the last slot of a row get no partitions
        assertArrayEquals(slots.getSearchers(1, 4), slots.getSearchers(1 + size, 4));
        // At load factor 4 the slots are 0 to 2, so slot 3 gets no partitions.
        assertNull(slots.getSearchers(size / 4, 4));
    }
}
