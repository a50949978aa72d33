/*
 * Collects rows keyed by term, each marked parent or child, in memory, and spills sorted batches
 * to a temporary file when a memory limit would be exceeded. Callers fill a port's row through
 * startRow and its receiver, then call flushRow to file it under its term in the root or child
 * index. commit sorts what is left in memory and returns a table over it alone, or, once batches
 * were spilled, a HashTableQueue that merges every spilled segment with the in-memory rest by
 * term. merge walks that table and hands each term's parent and child rows to a handler.
 */
package com.bradato.lucene.table;

import com.bradato.lucene.document.FieldReceiver;
import com.bradato.lucene.search.query.QueryExplain;
import com.bradato.lucene.store.TempDirectory;
import com.bradato.lucene.store.TempFileChannel;
import com.bradato.lucene.util.ByteBlockBuilder;
import com.bradato.lucene.util.ByteTermHash;
import com.bradato.lucene.util.Closeables;
import com.bradato.lucene.util.resources.MemoryTracker;
import com.bradato.lucene.util.resources.Resources;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.util.BytesRef;

public final class HashTableWriter implements Closeable {
    private final MemoryTracker malloc;
    
    private final TempDirectory store;
    
    /**
     * Created on the first flush; every segment is appended to this one channel.
     */
    private TempFileChannel tmpFile;
    
    private ByteBlockBuilder blocks;
    private ByteTermHash hash;
    /**
     * Row stores for parent and child rows, both keyed by the term ids that hash assigns.
     */
    private HashTableIndex rootIndex;
    private HashTableIndex childIndex;
    
    private final TableSchema schema;
    /**
     * One row buffer per port, indexed by port number.
     */
    private final TableRow[] buffers;
    
    /**
     * Limit compared in flushRow against getMemoryUsage plus the pending row.
     */
    private final long bufferSize;
    
    private int mergeKeys = 0;
    private long mergeNanos = 0;
    
    private final List<FlushInfo> segments = new ArrayList<>(5);
    
    public HashTableWriter(Resources resources, TempDirectory store, int portCount, long bufferSize) {
        this.schema = new TableSchema();
        this.malloc = new MemoryTracker(resources);
        this.store = store;
        this.bufferSize = bufferSize;
        this.blocks = new ByteBlockBuilder(malloc);
        this.hash = new ByteTermHash(malloc, blocks);
        this.rootIndex = new HashTableIndex(resources, schema, blocks);
        this.childIndex = new HashTableIndex(resources, schema, blocks);
        this.buffers = new TableRow[portCount];
        for (int i = 0 ; i < buffers.length ; i++) {
            this.buffers[i] = new TableRow(schema, i);
        }
    }
    
    /**
     * Sum of the hash's and both indexes' own counts; this, not getMemorySize, decides when to
     * flush.
     */
    public long getMemoryUsage() {
        return hash.getMemoryUsage() + rootIndex.getMemoryUsage() + childIndex.getMemoryUsage();
    }
    
    public long getMemorySize() {
        return malloc.getMemoryUsage();
    }
    
    public FieldReceiver getReceiver(int port) {
        return this.buffers[port];
    }
    
    public FieldReceiver startRow(int port, BytesRef key, boolean parent, int doc, float score) {
        return this.buffers[port].startDoc(key, parent, doc, score);
    }
    
    public void flushRow(int port) throws IOException {
        TableRow row = this.buffers[port];
        long targetSize = getMemoryUsage() + row.getMemoryUsage();
        // Flushing comes before the add, so the row lands in the emptied tables; for example, with
        // a limit of 1000, usage of 900 and a row of 150, the total of 1050 forces a flush first.
        if (targetSize > bufferSize) {
            flush();
        }
        // The id from hash keys the row in whichever index currentParent selects.
        int termId = hash.add(row.currentTerm);
        if (row.currentParent) {
            rootIndex.add(termId, row);
        } else {
            childIndex.add(termId, row);
        }
    }
    
    /**
     * Time spent in commit also counts toward merge-time; mergeKeys counts the terms passed to the
     * handler.
     */
    public void merge(HashTableHandler handler) throws IOException {
        long startNanos = System.nanoTime();
        HashTable table = commit();
        if (table != null) {
            for (BytesRef term = table.next() ; term != null ; term = table.next()) {
                handler.merge(term, table.parents(), table.children());
                mergeKeys++;
            }
        }
        mergeNanos += (System.nanoTime() - startNanos);
    }
    
    public HashTable commit() throws IOException {
        // Done before either branch so the in-memory terms are walked in the same sorted order
        // used when segments were flushed.
        hash.compact();
        hash.sort();
        // With no segments the in-memory table is read directly, and null is returned when nothing
        // was added.
        if (segments.size() == 0) {
            return hash.size() != 0 ? new DirectHashTable() : null;
        }
        tmpFile.flush();
        HashTable[] tables = new HashTable[segments.size() + 1];
        for (int i = 0 ; i < segments.size() ; i++) {
            FlushInfo info = segments.get(i);
            tables[i] = new HashTableReader(schema, tmpFile, info.startOffset, info.termCount, info.maxTermLength);
        }
        // The rows added since the last flush form the last source, even when there are none.
        tables[segments.size()] = new DirectHashTable();
        return new HashTableQueue(tables);
    }
    
    /**
     * Reads the in-memory terms directly; next positions both indexes on the term's id so that
     * parents and children give that term's rows, and it returns the term through one reused
     * BytesRef.
     */
    private final class DirectHashTable extends HashTable {
        private final BytesRef reuse = new BytesRef();
        private BytesRef term = null;
        private final int termCount;
        private int termIndex = 0;
        
        public DirectHashTable() {
            this.termCount = hash.size();
        }

        @Override
        public TempTable parents() {
            return rootIndex;
        }

        @Override
        public TempTable children() {
            return childIndex;
        }

        @Override
        public BytesRef next() {
            if (termIndex < termCount) {
                int termId = hash.get(termIndex);
                rootIndex.seekTerm(termId);
                childIndex.seekTerm(termId);
                term = hash.getTerm(reuse, termId);
                termIndex++;
                return term;
            }
            return null;
        }
    }
    
    /**
     * Writes one segment per call in the layout HashTableReader.next decodes: term length, term
     * bytes, parent and child block sizes, then both blocks. The sizes written must equal what
     * write emits, or the reader's offsets go wrong. The memory tables are cleared afterwards, so
     * the next segment starts empty.
     */
    public void flush() throws IOException {
        hash.compact();
        hash.sort();
        if (this.tmpFile == null) {
            this.tmpFile = store.newChannel();
        }
        long startOffset = tmpFile.getFilePointer();
        BytesRef reuse = new BytesRef();
        int termCount = hash.size();
        int maxTermLength = 0;
        for (int i = 0 ; i < termCount ; i++) {
            int termId = hash.get(i);
            BytesRef term = hash.getTerm(reuse, termId);
            // Recorded so the reader can allocate its term buffer once.
            maxTermLength = Math.max(maxTermLength, term.length);
            tmpFile.writeVInt(term.length);
            tmpFile.writeBytes(term.bytes, term.offset, term.length);
            tmpFile.writeVInt(rootIndex.size(termId));
            tmpFile.writeVInt(childIndex.size(termId));
            rootIndex.write(tmpFile, termId);
            childIndex.write(tmpFile, termId);
        }
        segments.add(new FlushInfo(startOffset, tmpFile.getFilePointer(), termCount, maxTermLength));
        hash.clear();
        rootIndex.clear();
        childIndex.clear();
    }
    
    @Override
    public void close() {
        // tmpFile is closed in the finally block even if closing an index or the hash throws.
        try {
            rootIndex.close();
            rootIndex = null;
            childIndex.close();
            childIndex = null;
            // clear reference to help GC
            blocks = null;
            hash.close();
            hash = null;
        } finally {
            Closeables.close(tmpFile);
            tmpFile = null;
        }
    }
    
    /**
     * Byte range and term statistics of one flushed segment.
     */
    private static final class FlushInfo {
        private final long startOffset;
        private final long endOffset;
        private final int termCount;
        private final int maxTermLength;
        
        public FlushInfo(long startOffset, long endOffset, int termCount, int maxTermLength) {
            this.startOffset = startOffset;
            this.endOffset = endOffset;
            this.termCount = termCount;
            this.maxTermLength = maxTermLength;
        }
        
        public long diskSize() {
            return endOffset - startOffset;
        }

    }
    
    /**
     * disk-usage sums the byte size of each segment; mem-usage comes from the tracker, not from
     * getMemoryUsage.
     */
    public QueryExplain explain() {
        long memSize = getMemorySize();
        long diskSize = 0;
        for (FlushInfo info : segments) {
            diskSize += info.diskSize();
        }
        
        QueryExplain explain = new QueryExplain();
        explain.addCounter("keys", mergeKeys);
        explain.addCounter("segments", segments.size());
        explain.addMemoryUsage("mem-usage", memSize);
        explain.addMemoryUsage("disk-usage", diskSize);
        explain.addTimeNanos("merge-time", mergeNanos);
        return explain;
    }
    
    @Override
    public String toString() {
        return explain().toString();
    }
}
