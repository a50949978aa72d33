/*
 * Wraps a clause filter so every document is accepted, remembering whether the wrapped filter
 * matched so that score() returns its score only then and 0 otherwise; valueOf passes null
 * through.
 */
package com.bradato.lucene.search.join;

import java.io.IOException;

final class OuterClauseFilter extends ClauseFilter {

    private final ClauseFilter filter;
    private boolean match;

    public OuterClauseFilter(final ClauseFilter filter) {
        this.filter = filter;
    }

    @Override
    public float score() {
        return match ? filter.score() : 0;
    }

    @Override
    public boolean add(final int docId) throws IOException {
        match = filter.add(docId);
        return true;
    }

    public static ClauseFilter valueOf(final ClauseFilter filter) {
        return filter != null ? new OuterClauseFilter(filter) : null;
    }
}
