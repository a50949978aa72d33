package com.bradato.lucene.search.groupby;

import java.io.IOException;

// interface helper class to simplify code duplication for group keys
interface GroupKey {    
    void init(GroupWriter writer) throws IOException;
    /**
     * Called once per row with the row's score and its per-port doc ids.
     */
    void collectKey(final GroupWriter writer, final float score, final int[] ports, final int[] docs) throws IOException;
    void reset();
}
