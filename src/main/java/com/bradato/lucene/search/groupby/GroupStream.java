/*
 * Feeds each matching document into the grouping pipeline. It turns the leaf-relative doc id into
 * an index-wide one and registers it with the group-by index under this node's local port. It then
 * positions the row enumerator on that document and flushes one row carrying the scorer's current
 * score. Query settings such as row offset, row limit and sort vector are captured once from the
 * searcher in the constructor, for subclasses to use.
 */
package com.bradato.lucene.search.groupby;

import com.bradato.lucene.search.BradatoCollector;
import com.bradato.lucene.search.row.RowContext;
import com.bradato.lucene.search.row.RowEnum;
import com.bradato.lucene.search.stream.StreamSearcher;

import java.io.IOException;

import org.apache.lucene.index.LeafReaderContext;

abstract class GroupStream extends BradatoCollector {

    protected final long startOffset;
    protected final long maxOffset;
    protected final String[] sortValues;
    protected final GroupByIndex groups;
    protected final StreamSearcher searcher;
    protected final RowContext rowContext;
    protected final RowEnum nodes;
    protected final int maxDepth;
    protected final int localPort;
    
    protected int docBase; // doc base of the current leaf context
    
    public GroupStream(StreamSearcher searcher, RowEnum nodes) throws IOException {
        this.nodes = nodes;
        maxDepth = nodes.getDepth();        
        this.searcher = searcher;
        groups = searcher.getGroupBy(nodes);
        startOffset = searcher.getRowOffset();
        maxOffset = searcher.getRowLimit();
        sortValues = searcher.getSortVector();
        rowContext = nodes.getRowContext(groups);    
        localPort = searcher.getLocalPort();
    }

    @Override
    public void setSegment(LeafReaderContext context) throws IOException {
        // This must run before collect for each leaf; for example, doc 5 in a leaf whose docBase
        // is 1000 is collected as 1005.
        docBase = context.docBase;
    }    
    
    @Override
    public final void collect(int doc) throws IOException {
        doc = docBase + doc;
        groups.setRowDoc(0, localPort, doc);
        nodes.seek(localPort, doc);
        nodes.flushRow(scorer.score());
    }
    
    @Override
    public final SyncMode postSearch() throws IOException {
        return SyncMode.SYNC;
    }
    
    @Override
    public SyncMode postCollect() throws IOException {
        // Tells the searcher that document delivery has ended before the base class chooses the
        // sync mode.
        searcher.endDocuments();
        return super.postCollect();
    }
}
