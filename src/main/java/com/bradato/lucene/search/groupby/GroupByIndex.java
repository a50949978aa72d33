/*
 * Receives each row's documents, computes the group keys and writes keyed rows to a GroupWriter.
 * The writer buffers them within size and file limits and later yields the groups. setRowDoc and
 * clearRowDoc fill per-depth arrays of ports and docs. flushRow evaluates the key fields over
 * those arrays, emits one or more keyed rows and resets the key. commit finishes the writer, adds
 * its explain output and returns the group enumeration. The row codec is chosen from the session's
 * port count.
 */
package com.bradato.lucene.search.groupby;

import com.bradato.lucene.document.FieldContext;
import com.bradato.lucene.search.QueryLimits;
import com.bradato.lucene.search.QuerySearcher;
import com.bradato.lucene.search.row.RowConsumer;
import com.bradato.lucene.search.row.RowContext;
import com.bradato.lucene.search.row.RowEnum;
import com.bradato.lucene.search.row.RowSink;
import com.bradato.lucene.session.Session;

import java.io.IOException;

public final class GroupByIndex implements RowSink{

    /**
     * Marks a depth with no document: every depth starts with it and clearRowDoc restores it.
     */
    private static final int NULL_DOC = -1;
    private final GroupKey key;
    private final FieldContext context;
    private final RowConsumer keyFields;
    protected final RowContext rowContext;
    private final Session session;
    private final RowCodec codec;
    private final GroupWriter writer;
    private final int[] rowPorts;
    private final int[] rowDocs;
    
    public GroupByIndex(QuerySearcher searcher, RowEnum nodes, FieldContext groupby) throws IOException {
        // One entry per depth level plus one, so depth 2 gives 3 entries.
        final int rowSize = nodes.getDepth() + 1;
        this.rowDocs = new int[rowSize];
        this.rowPorts = new int[rowSize];
        this.rowContext = nodes.getRowContext(this);
        
        for(int i = 0; i < rowSize; i++) {
            rowDocs[i] = GroupByIndex.NULL_DOC;
        }
        
        this.context = groupby;
        // A single field is keyed directly. Several fields are combined so that every combination
        // of their values becomes a key.
        this.key = context.size() == 1 ? new FieldKey(context.get(0)) : new CartesianKey(context);
        this.keyFields = context.getRows(rowContext);
        
        this.session = searcher.getSession();
        if(session != null) {
            int portCount = session.getPortCount();
            // One port uses the plain codec, 2 to 255 ports the remote codec, and 256 or more the
            // wide codec. For example, 300 ports select WideRowCodec. Without a session the plain
            // codec is used.
            if(portCount == 1) {                
                this.codec = new RowCodec(rowSize);
            } else if(portCount < 256) {
                this.codec = new RemoteRowCodec(session, rowSize);
            } else {
                this.codec = new WideRowCodec(session, rowSize);
            }
        } else {
            this.codec = new RowCodec(rowSize);
        }
        long bufferSize = QueryLimits.getGroupByBufferSize(searcher);
        long maxFileSize = QueryLimits.getGroupByMaxFileSize(searcher);
        this.writer = new GroupWriter(codec, searcher.getResources(), searcher.getTempDirectory(), searcher.getGroupReceiver(), bufferSize, maxFileSize);
        searcher.register(writer);
        // Runs after the writer exists, since a constant null key registers its key with it here.
        key.init(writer);
    }
    
    public void setGroupContext(GroupContext context) throws IOException {
        writer.setGroupContext(context);
    }
    
    public long totalRows() {
        return writer.totalRows;
    }
    
    @Override
    public void setRowDoc(int index, int port, int doc) {
        rowPorts[index] = port;
        rowDocs[index] = doc;
    }
    
    @Override
    public void clearRowDoc(int index) {
        rowDocs[index] = NULL_DOC;
    }
    
    @Override
    public void flushRow(float score) throws IOException {
        try {
            // The key fields are evaluated over the current row first. Keys are written only if
            // the context's flush returns true.
            keyFields.addRow(rowPorts, rowDocs);
            if(context.flush()) {
                key.collectKey(writer, score, rowPorts, rowDocs);
            }
        }
        finally {
            // Always clears the collected key values, even when writing fails, so they never mix
            // into the next row.
            key.reset();
        }
    }
    
    public GroupEnum commit(QuerySearcher searcher) throws IOException {
        writer.commit(session);
        searcher.addExplain("group-by", writer.explain());
        return writer.groups();
    }
    
    private static class WideRowCodec extends RemoteRowCodec {

        public WideRowCodec(Session session, int size) {
            super(session, size, 8);
        }
        
        @Override
        protected void writeDoc(int[] ports, int[] docs, int index) {
            // Entry index starts at 4 + index*width, with the port in its first four bytes and the
            // doc in the next four. With a width of 8, index 2 uses bytes 20 to 27.
            int offset = 4 + index*width;
            writeInt(offset, ports[index]);
            writeInt(offset + 4, docs[index]);
        }
        
        @Override
        protected void readDoc(int[] ports, int[] docs, int index) {
            int offset = 4 + index*width;
            ports[index] = readInt(offset);
            docs[index] = readInt(offset + 4);
        }
    }
}
