package com.bradato.lucene.search;

import com.bradato.lucene.search.query.BradatoWeight;
import com.bradato.lucene.session.Session;

import java.io.IOException;

/**
 * An BradatoCollector collects the matching documents for a given query.
 *
 */
public abstract class BradatoCollector extends Collector {

    /** Denotes the type of synchronization needed. */
    public enum SyncMode {
        /** Indicates that a session sync is needed. */
        SYNC {
            // Only SYNC overrides sync; NOSYNC keeps the no-op default below.
            @Override
            public void sync(final Session session) throws IOException {
                // A null or disconnected session is skipped rather than synced, so SYNC is safe to
                // return when no session was set.
                if (session != null && session.isConnected()) {
                    session.sync();
                }
            }
        },

        /** Indicates no session sync is needed. */
        NOSYNC;

        /**
         * Synchronizes a session, if {@link SyncMode#SYNC}.
         *
         * @param session query session.
         * @throws IOException
         */
        public void sync(final Session session) throws IOException {
          // Nothing to do...
        }
    }

    /**
     * Sets the session for the collector.
     */
    public void setSession(final Session session) {}

    /**
     * Invoked after the search.
     *
     * @return the sync mode needed.
     * @throws IOException
     */
    public SyncMode postSearch() throws IOException {
       // By default a collector needs no session sync after the search; wrappers override this to
       // request SYNC.
       return SyncMode.NOSYNC;
    }

    /**
     * Collects documents matching a given query.
     *
     * @param searcher
     * @param weight
     * @param response
     * @throws IOException
     */
    public abstract void collect(final QuerySearcher searcher, final BradatoWeight weight, final SearchDocs response) throws IOException;

    /**
     * Invoked after collection is complete.
     *
     * @return the sync mode needed.
     * @throws IOException
     */
    public SyncMode postCollect() throws IOException {
        // Same default as postSearch: no sync unless a subclass asks for one.
        return SyncMode.NOSYNC;
    }

}
