package com.bradato.admin.api;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * The status of an index: the status of the engines of each of its partitions, and figures over
 * the whole index.
 */
@XmlRootElement
public class IndexStatus implements Serializable {
    /**
     * Must match between writer and reader of the serialized form.
     */
    private static final long serialVersionUID = 1L;

    private String name;
    private List<IndexPartitionStatus> partitions = new ArrayList<IndexPartitionStatus>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<IndexPartitionStatus> getPartitions() {
        return partitions;
    }

    public void addPartition(IndexPartitionStatus partition) {
        partitions.add(partition);
    }

    /** @return the partition of that number */
    public IndexPartitionStatus getPartition(int partId) {
        // partId is the list position, so partitions must be added in order of their number. A
        // number outside the list throws IndexOutOfBoundsException.
        return partitions.get(partId);
    }

    /** @return the writers and searchers of every partition */
    public List<IndexEngineStatus> getEngines() {
        List<IndexEngineStatus> res = new ArrayList<IndexEngineStatus>();
        for (IndexPartitionStatus p : partitions) {
            res.addAll(p.getEngines());
        }
        return res;
    }

    private List<IndexEngineStatus> getWriters() {
        List<IndexEngineStatus> res = new ArrayList<IndexEngineStatus>();
        for (IndexPartitionStatus p : partitions) {
            if (p.getWriter() != null) {
                res.add(p.getWriter());
            }
        }
        return res;
    }

    /** @return true if every partition has a writer that is indexing */
    public boolean isIndexing() {
        // With no partitions the answer is false, not a vacuous true.
        if (partitions.isEmpty()) {
            return false;
        }
        for (IndexPartitionStatus p : partitions) {
            // A partition whose writer is null counts as not indexing.
            if (p.getWriter() == null || !p.getWriter().isIndexing()) {
                return false;
            }
        }
        return true;
    }

    /** @return true if every partition has an engine that answers queries */
    public boolean isSearching() {
        // With no partitions the answer is false.
        if (partitions.isEmpty()) {
            return false;
        }
        for (IndexPartitionStatus p : partitions) {
            boolean searching = false;
            // getEngines includes the writer, so a writer that searches is enough for its
            // partition.
            for (IndexEngineStatus e : p.getEngines()) {
                searching |= e.isSearching();
            }
            if (!searching) {
                return false;
            }
        }
        return true;
    }

    /** @return true if a writer is committing */
    public boolean isCommitting() {
        // getWriters skips null writers, so a partition without one adds nothing.
        for (IndexEngineStatus w : getWriters()) {
            if (w.isCommitting()) {
                return true;
            }
        }
        return false;
    }

    /** @return true if a writer is optimizing */
    public boolean isOptimizing() {
        for (IndexEngineStatus w : getWriters()) {
            if (w.isOptimizing()) {
                return true;
            }
        }
        return false;
    }

    /** @return true if an engine holds segments written in an older format */
    public boolean needsUpgrade() {
        for (IndexEngineStatus e : getEngines()) {
            if (e.getDeprecatedSegments() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return the active documents of the index: per partition the largest count of its engines
     *         (they hold copies of the same documents), summed over the partitions
     */
    public long getActiveDocuments() {
        long res = 0;
        for (IndexPartitionStatus p : partitions) {
            long max = 0;
            for (IndexEngineStatus e : p.getEngines()) {
                // The maximum, not a sum, because the engines of a partition hold the same
                // documents. For example, a writer at 100 and searchers at 100 and 98 give 100.
                // Two partitions with 100 and 50 give 150.
                max = Math.max(max, e.getActiveDocuments());
            }
            res += max;
        }
        return res;
    }

    /** @return the size of the index: per partition the largest size of its engines, summed */
    public long getIndexSize() {
        long res = 0;
        for (IndexPartitionStatus p : partitions) {
            long max = 0;
            for (IndexEngineStatus e : p.getEngines()) {
                // Same rule as documents: searchers at 2000 and 1990 bytes count as 2000 for the
                // partition.
                max = Math.max(max, e.getIndexSize());
            }
            res += max;
        }
        return res;
    }

    /** @return the commits of the writers */
    public long getCommitCount() {
        long res = 0;
        for (IndexEngineStatus w : getWriters()) {
            // Only writers commit, so the searchers' counts are left out.
            res += w.getCommitCount();
        }
        return res;
    }

    /** @return the time the writers spent committing, in milliseconds */
    public long getTotalCommitTime() {
        long res = 0;
        for (IndexEngineStatus w : getWriters()) {
            res += w.getTotalCommitTime();
        }
        return res;
    }

    /** @return the optimizations of the writers */
    public long getOptimizeCount() {
        long res = 0;
        for (IndexEngineStatus w : getWriters()) {
            res += w.getOptimizeCount();
        }
        return res;
    }

    /** @return the time the writers spent optimizing, in milliseconds */
    public long getTotalOptimizeTime() {
        long res = 0;
        for (IndexEngineStatus w : getWriters()) {
            res += w.getTotalOptimizeTime();
        }
        return res;
    }

    /** @return the failed queries of every engine */
    public long getQueryErrors() {
        long res = 0;
        // Counted over every engine, the writer included, since any engine can answer queries.
        for (IndexEngineStatus e : getEngines()) {
            res += e.getQueryErrors();
        }
        return res;
    }
}
