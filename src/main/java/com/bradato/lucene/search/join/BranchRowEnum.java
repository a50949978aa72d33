/*
 * Expands one join level: for a parent it finds the child documents of a table, fixes each child
 * into its column and hands it to the next level. Chained levels therefore emit one row per chain
 * of descendants below a root. Children come from localDocs when the port is the local one,
 * otherwise from the session into a reused remote buffer. resolve must run before flushRow so the
 * sinks and column are set, and seek must precede flushRow for each root; optimize prunes levels
 * with nothing to output.
 */
package com.bradato.lucene.search.join;

import com.bradato.lucene.document.DocumentBuilder;
import com.bradato.lucene.search.row.RowContext;
import com.bradato.lucene.search.row.RowEnum;
import com.bradato.lucene.search.row.RowSink;
import com.bradato.lucene.search.row.TreeCollector;
import com.bradato.lucene.session.Session;

import java.io.IOException;

public final class BranchRowEnum extends RowEnum {

    private final boolean facet;
    
    private final int localPort;
    
    private final int tableId;
    
    private final Session session;
    
    private final int receiverId;
    
    private final RowEnum nextLevel;
    
    private final ChildDocs localDocs;
    
    private final RemoteChildDocs remoteDocs = new RemoteChildDocs();
    
    private int columnOffset;
    
    private RowSink docSink;
    
    private RowSink rowSink;
    
    private int nextDoc;
    
    private ChildDocs docs;
    
    public BranchRowEnum(Session session, int tableId, int receiverId, boolean facet, ChildDocs localDocs, RowEnum nextLevel) {
        this.tableId = tableId;
        this.session = session;
        // Without a session the local port is taken as 0.
        this.localPort = session != null ? session.getLocalPort() : 0;
        this.receiverId = receiverId;
        this.nextLevel = nextLevel;
        this.localDocs = localDocs;
        this.facet = facet;
    }
    
    private BranchRowEnum(BranchRowEnum base, RowEnum nextLevel, boolean facet) {
        this.tableId = base.tableId;
        this.session = base.session;
        this.localPort = base.localPort;
        this.receiverId = base.receiverId;
        this.localDocs = base.localDocs;
        this.nextLevel = nextLevel;
        this.facet = facet;
    }

    @Override
    public RowEnum optimize(DocumentBuilder context) {
        
        // Faceting stays on only when the builder has fields for this table.
        boolean facet = this.facet && context.fieldCount(tableId) != 0;
        RowEnum child = nextLevel.optimize(context);
        
        // A surviving child keeps this level as a branch; with no child a faceting level becomes a
        // ClauseRowEnum leaf, and otherwise the level is dropped by returning null.
        if (child != null) {
            return new BranchRowEnum(this, child, facet);
        } else if (facet) {
            return new ClauseRowEnum(session, tableId, receiverId, localDocs);
        }

        return null;
    }
    
    @Override
    public int getDepth() {
        return nextLevel.getDepth() + 1;
    }

    @Override
    public void resolve(RowSink docSink, RowSink rowSink, RowContext context, int offset) {
        this.docSink = docSink;
        this.rowSink = rowSink;
        this.columnOffset = offset;
        // Registers this table at its column offset; the next level takes the following column.
        context.add(tableId, offset);
        nextLevel.resolve(docSink, rowSink, context, offset + 1);
    }

    private ChildDocs getChildDocs(int port, int root, boolean facet) throws IOException {
        
        if (port == localPort) {
            return localDocs;
        } else {
            // The remote buffer serves every remote lookup of this level, so each call replaces
            // what the previous one filled.
            remoteDocs.reset();
            session.getChildDocs(port, receiverId, root, facet, remoteDocs);
            return remoteDocs;
        }
    }
    
    @Override
    public void seek(int port, int root) throws IOException {
        // Only the root and child cursor are kept here; the children are walked in flushRow.
        nextDoc = root;
        docs = getChildDocs(port, root, false);
    }

    @Override
    public void flushRow(float score) throws IOException {
        
        // Each child is set in this level's column before the next level seeks from it, and the
        // column is cleared once all children are done. A parent with no children skips the deeper
        // levels and flushes the row as it stands through rowSink.
        if (docs.seek(nextDoc)) {
            do {
                int p = docs.port();
                int d = docs.doc();
                docSink.setRowDoc(columnOffset, p, d);
                nextLevel.seek(p, d);
                nextLevel.flushRow(score);
            } while (docs.next());
            docSink.clearRowDoc(columnOffset);
        } else {
            rowSink.flushRow(score);
        }
    }

    @Override
    public void facet(TreeCollector sink, int port, int root) throws IOException {
        
        // Unlike seek, this asks for children with the facet flag set, and recurses into the next
        // level even when this level adds no facet docs.
        ChildDocs cd = getChildDocs(port, root, true);

        if (cd.seek(root)) {
            do {
                int p = cd.port();
                int d = cd.doc();
                if (facet) {
                    sink.addDoc(tableId, p, d);
                }
                nextLevel.facet(sink, p, d);
            } while (cd.next());
        }
    }
}
