/*
 * Collects search rows into a group-by index, then turns the committed groups into result
 * documents. setRowDoc passes row documents to the GroupByIndex, which keys and buffers them.
 * collect commits the index and feeds each group's score, key and stored state into the group
 * context. It keeps only the groups the context accepts and adds at most `rows` of them to the
 * result, while still counting every accepted group. The context may be wrapped by a HAVING
 * filter, and it is closed when collection ends, even on failure.
 */
package com.bradato.lucene.search.groupby;

import com.bradato.lucene.search.BradatoCollector;
import com.bradato.lucene.search.QuerySearcher;
import com.bradato.lucene.search.SearchDocs;
import com.bradato.lucene.search.SearchDocsRequest;
import com.bradato.lucene.search.query.BradatoWeight;
import com.bradato.lucene.search.row.RowCollector;
import com.bradato.lucene.search.row.RowEnum;

import java.io.IOException;

public final class DefaultGroupCollector extends RowCollector {

    private final GroupByIndex groups;
    private final GroupContext groupFields;
    private final int rows;
    
    public DefaultGroupCollector(QuerySearcher searcher, SearchDocsRequest request, RowEnum nodes, int rows) throws IOException {
        super(searcher, nodes);
        this.rows = rows;
        this.groups = searcher.getGroupBy(nodes);
        
        // The select context is built over the index's row context and wrapped in a filter only
        // when the request has a group-by filter. It is then handed to the index, whose writer
        // uses it.
        GroupContext fields = new SelectGroupContext(groups.rowContext, searcher.getGroupBySelect());
        this.groupFields = FilterGroupContext.valueOf(searcher, fields, request.getGroupByFilter());
        groups.setGroupContext(groupFields);
    }

    @Override
    public void setRowDoc(int depth, int port, int doc) {
        groups.setRowDoc(depth, port, doc);
    }

    @Override
    public void clearRowDoc(int depth) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void flushRow(float score) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public BradatoCollector.SyncMode postSearch() throws IOException {
        return BradatoCollector.SyncMode.SYNC;
    }

    @Override
    public BradatoCollector.SyncMode postCollect() throws IOException {
        return BradatoCollector.SyncMode.SYNC;
    }

    @Override
    public final void collect(QuerySearcher searcher, BradatoWeight weight, SearchDocs docs) throws IOException {
        try {
            long groupId = 0;
            long totalGroups = 0;
            // If no group is accepted, the max score stays at negative infinity.
            float maxScore = Float.NEGATIVE_INFINITY;
            GroupEnum iter = groups.commit(searcher);
            // Sizes the result for at most `rows` group documents before any group is added.
            docs.startGroupDocs(rows);
            while(iter.nextGroup()) {
                groupFields.startGroup(iter.score(), iter.key());
                iter.addState(groupFields);
                // A group the context rejects is reset, so its state does not carry into the next
                // group.
                if(groupFields.flushGroup()) {
                    // Only the first `rows` accepted groups become documents. Later accepted
                    // groups are reset but still counted, so rows=10 with 25 accepted groups
                    // yields 10 documents and a total of 25.
                    if(groupId < rows) {
                        docs.addGroup(iter.score(), groupFields.getDocument());
                    } else {
                        groupFields.reset();
                    }
                    groupId++;
                    maxScore = Math.max(maxScore, iter.score());
                    totalGroups++;
                } else {
                    groupFields.reset();
                }
            }
            docs.setMaxScore(maxScore);
            docs.setTotalRows(totalGroups);
    
        }
        finally {
            // Runs even when collection throws. With a filter wrapper, this is also where it
            // reports its group counts.
            groupFields.close();
        }
    }
}
