package com.bradato.admin.api;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The engines of one partition of an index: its writer and its searchers.
 */
public class IndexPartitionStatus implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Starts as an empty status, not null, so a partition with no writer still yields one engine.
     * setWriter(null) drops it from getEngines, and IndexStatus then treats the partition as not
     * indexing.
     */
    private IndexEngineStatus writer = new IndexEngineStatus();
    private List<IndexEngineStatus> searchers = new ArrayList<IndexEngineStatus>();

    /** @return the status of the writer; an offline status if there is no writer */
    public IndexEngineStatus getWriter() {
        return writer;
    }

    public void setWriter(IndexEngineStatus writer) {
        this.writer = writer;
    }

    public List<IndexEngineStatus> getSearchers() {
        return searchers;
    }

    public void addSearcher(IndexEngineStatus searcher) {
        searchers.add(searcher);
    }

    public int getNumSearchers() {
        return searchers.size();
    }

    /** @return the writer and the searchers */
    List<IndexEngineStatus> getEngines() {
        // One slot more than the searchers, for the writer.
        List<IndexEngineStatus> res = new ArrayList<IndexEngineStatus>(searchers.size() + 1);
        if (writer != null) {
            res.add(writer);
        }
        res.addAll(searchers);
        return res;
    }
}
