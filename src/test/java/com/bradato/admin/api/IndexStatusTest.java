/*
 * Builds an index status of two partitions from engine statuses and checks its figures: indexing,
 * searching, active documents, commits, engines and the need to upgrade, including how they change
 * when one engine changes.
 */
package com.bradato.admin.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Index status: figures over the partitions.
 */
public class IndexStatusTest {

    /**
     * Every engine reports one commit, so the expected commit count shows how commits are counted.
     */
    private static IndexEngineStatus engine(String name, boolean indexing, boolean searching, int docs) {
        IndexEngineStatus e = new IndexEngineStatus();
        e.setName(name);
        e.setIndexing(indexing);
        e.setSearching(searching);
        e.setActiveDocuments(docs);
        e.setCommitCount(1);
        return e;
    }

    /**
     * Partition 0 has a writer that only indexes and a searcher that only searches, both with 10
     * documents; partition 1 has only a writer that does both, with 7.
     */
    private static IndexStatus twoPartitions() {
        IndexStatus s = new IndexStatus();
        s.setName("main");
        IndexPartitionStatus p0 = new IndexPartitionStatus();
        p0.setWriter(engine("w0", true, false, 10));
        p0.addSearcher(engine("s0", false, true, 10));
        IndexPartitionStatus p1 = new IndexPartitionStatus();
        p1.setWriter(engine("w1", true, true, 7));
        s.addPartition(p0);
        s.addPartition(p1);
        return s;
    }

    @Test
    public void figuresCoverEveryPartitionOnce() {
        IndexStatus s = twoPartitions();
        assertTrue(s.isIndexing());
        assertTrue(s.isSearching());
        // copies of a partition's documents are counted once
        assertEquals(17, s.getActiveDocuments());
        // Three engines report one commit each, yet the total is 2, one per partition.
        assertEquals(2, s.getCommitCount());
        assertEquals(3, s.getEngines().size());
        assertFalse(s.needsUpgrade());

        // Partition 1 is then left with no searching engine, so the index stops searching even
        // though partition 0's searcher still searches.
        s.getPartition(1).getWriter().setSearching(false);
        assertFalse(s.isSearching());
        // Deprecated segments on a single engine are enough to need an upgrade.
        s.getPartition(0).getWriter().setDeprecatedSegments(2);
        assertTrue(s.needsUpgrade());
        // An index with no partitions does not count as indexing.
        assertFalse(new IndexStatus().isIndexing());
    }
}
