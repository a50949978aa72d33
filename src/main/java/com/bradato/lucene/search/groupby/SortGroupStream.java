/*
 * Sorts grouped search results and writes one page of them to a document stream. The constructor
 * chains a selection context over the group rows, an optional group-by filter and a
 * SortGroupContext, then installs that chain into the inherited groups. collect commits the
 * collected rows and feeds each group into the sorting context. It then walks the sorted result up
 * to maxOffset, writes groups from startOffset on, and closes the context even when a step throws.
 */
package com.bradato.lucene.search.groupby;

import com.bradato.lucene.search.BradatoCollector;
import com.bradato.lucene.search.QuerySearcher;
import com.bradato.lucene.search.SearchDocs;
import com.bradato.lucene.search.SearchDocsRequest;
import com.bradato.lucene.search.query.BradatoWeight;
import com.bradato.lucene.search.row.RowEnum;
import com.bradato.lucene.search.row.SlotState;
import com.bradato.lucene.search.sort.SortInfo;
import com.bradato.lucene.search.stream.DocumentStream;
import com.bradato.lucene.search.stream.StreamSearcher;

import java.io.IOException;

public final class SortGroupStream extends GroupStream {
    
    private final DocumentStream selectFields;
    
    private final SortGroupContext groupFields;
        
    public SortGroupStream(
            StreamSearcher searcher, 
            SearchDocsRequest request,
            RowEnum nodes) throws IOException {
        super(searcher, nodes);
        
        this.selectFields = searcher.documentStream();
        
        // The select context reads group fields through the document stream's own reader.
        GroupContext context = new SelectGroupContext(groups.rowContext, selectFields.reader());
        context = FilterGroupContext.valueOf(searcher, context, request.getGroupByFilter());
        
        SortInfo sortInfo = new SortInfo(searcher, request, searcher.getBufferSize());
        this.groupFields = new SortGroupContext(searcher.getTempDirectory(), context, sortInfo, request.getSort());
        
        // Replaces the inherited group context, so committed groups go through the filter and sort
        // chain built above.
        groups.setGroupContext(groupFields);
        
    }
    
    @Override
    public BradatoCollector.SyncMode postCollect() throws IOException {
        // Reports SYNC whatever the inherited post-collect work did.
        super.postCollect();
        return BradatoCollector.SyncMode.SYNC;
    }
    
    @Override
    public void collect(QuerySearcher sc, BradatoWeight weight, SearchDocs docs) throws IOException {

        long totalGroups = 0;
        float maxScore = Float.NEGATIVE_INFINITY;
        
        try {
            
            GroupEnum iter = groups.commit(sc);
            if (iter.nextGroup()) {
                
                // Started only when at least one group exists; with no groups the whole block is
                // skipped and only close runs.
                groupFields.startGroups(sc, maxDepth + 1);
                
                do {
                    // Only groups the context accepts are counted and raise the max score, while
                    // keepAlive runs for every group.
                    if (groupFields.addGroup(iter)) {
                        totalGroups++;
                        maxScore = Math.max(iter.score(), maxScore);
                    }
                    searcher.keepAlive();
                } while (iter.nextGroup());
                
                SortGroupEnum result = groupFields.finishGroups();
                
                // The first pass reads result without calling next(), which runs only after each
                // pass; totalGroups == 0 skips the loop. With startOffset 10 and maxOffset 20,
                // positions 10 to 19 are written, or fewer if result runs out.
                boolean hasNext = totalGroups != 0;
                for (long groupOffset = 0; groupOffset < maxOffset && hasNext; groupOffset++, hasNext = result.next()) {
                    
                    if (groupOffset >= startOffset) {
                        
                        SlotState[] state = result.state();
                        // With null sortValues groups are written without sort values; otherwise
                        // the first sortValues.length slot values are copied in order.
                        if (sortValues != null) {
                            for (int i = 0; i < sortValues.length; i++) {
                                sortValues[i] = state[i].getValue();
                            }
                        }
                        
                        // Loads the group's document by its position in the sorted output before
                        // the stream writes it.
                        groupFields.loadResult(result.offset());
                        
                        selectFields.writeGroup(groupFields.getDocument(), sortValues);
                    }
                }
            }
        } finally {
            // Runs on every path, including exceptions from commit, sorting or writing.
            groupFields.close();
        }
        
        // The totals cover every accepted group, not only the written page; with none, maxScore
        // stays negative infinity.
        docs.setTotalRows(totalGroups);
        docs.setMaxScore(maxScore);
    }
}
