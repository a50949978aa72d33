/*
 * Streams grouped results rather than collecting them: the same loop over committed groups writes
 * accepted groups to a document stream. The group context selects fields through the stream's
 * reader and may be wrapped by a HAVING filter before it is set on the inherited groups index.
 * Only accepted groups inside the inherited offset window are written. All accepted groups are
 * counted, and the context is closed whatever happens.
 */
package com.bradato.lucene.search.groupby;

import com.bradato.lucene.search.QuerySearcher;
import com.bradato.lucene.search.SearchDocs;
import com.bradato.lucene.search.SearchDocsRequest;
import com.bradato.lucene.search.query.BradatoWeight;
import com.bradato.lucene.search.row.RowEnum;
import com.bradato.lucene.search.stream.DocumentStream;
import com.bradato.lucene.search.stream.StreamSearcher;

import java.io.IOException;

public final class DefaultGroupStream extends GroupStream {

    private final DocumentStream selectFields;
    private final GroupContext groupFields;
    private final int rowSize;
    
    public DefaultGroupStream(StreamSearcher searcher, SearchDocsRequest request, RowEnum nodes) throws IOException {
        super(searcher, nodes);
        rowSize = nodes.getDepth() + 1;
        this.selectFields = searcher.documentStream();
        
        // Fields are read through the document stream's reader, so the built group documents match
        // what the stream writes.
        GroupContext fields = new SelectGroupContext(groups.rowContext, selectFields.reader());
        this.groupFields = FilterGroupContext.valueOf(searcher, fields, request.getGroupByFilter());
        groups.setGroupContext(groupFields);
    }

    @Override
    public void collect(QuerySearcher sc, BradatoWeight weight, SearchDocs docs) throws IOException {
        try {
            float maxScore = Float.NEGATIVE_INFINITY;
            long groupOffset = 0;
            GroupEnum iter = groups.commit(sc);
            while(iter.nextGroup()) {
                groupFields.startGroup(iter.score(), iter.key());
                iter.addState(groupFields);
                if(groupFields.flushGroup()) {
                    // Writes only accepted groups with positions in [startOffset, maxOffset). With
                    // bounds 20 and 30, accepted groups 20 to 29 are written and the rest are
                    // reset.
                    if(groupOffset >= startOffset && groupOffset < maxOffset) {
                        selectFields.writeGroup(groupFields.getDocument(), null);
                    } else {
                        groupFields.reset();
                    }
                    // The position advances only for accepted groups, so rejected groups take no
                    // place in the window.
                    groupOffset++;
                    maxScore = Math.max(maxScore, iter.score());
                } else {
                    groupFields.reset();
                }
            }
            // The total counts every accepted group, not only those written.
            docs.setTotalRows(groupOffset);
            docs.setMaxScore(maxScore);
        }
        finally {
            groupFields.close();
        }
    }
}
