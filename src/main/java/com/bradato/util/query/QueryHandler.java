package com.bradato.util.query;

import com.bradato.sdk.search.query.Query;

/**
 * Visits one query node. Implementations return the query that replaces the node (the node itself
 * when nothing changes); composite queries pass a handler to their children through
 * {@link Query#rewriteChildren(QueryHandler)}.
 */
public interface QueryHandler {

    /**
     * May return null; the walkers here pass null on without handling it further.
     */
    Query handleQuery(Query query);
}
