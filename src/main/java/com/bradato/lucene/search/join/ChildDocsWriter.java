/*
 * Collects (parent, port, doc) child links and serves them back as a ChildDocs cursor keyed by
 * parent. add fills an in-memory buffer of at most bufferSize / 16 records. When that buffer is
 * full, flush sorts it by parent and appends it to one temporary channel as a delta-coded segment
 * with a SeekTable for jumps. documents, called after the last add, sorts the remaining buffer and
 * returns it alone or, if segments were spilled, a ChildDocsQueue over every segment followed by
 * the buffer. close releases the channel.
 */
package com.bradato.lucene.search.join;

import com.bradato.lucene.LuceneUtils;
import com.bradato.lucene.search.query.QueryExplain;
import com.bradato.lucene.store.TempDirectory;
import com.bradato.lucene.store.TempFileChannel;
import com.bradato.lucene.store.TempFileInput;
import com.bradato.lucene.util.SeekTable;
import com.bradato.lucene.util.SortUtils;
import com.bradato.lucene.util.Sortable;
import com.bradato.lucene.util.resources.Resources;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.util.ArrayUtil;

final class ChildDocsWriter implements Closeable {
    
    /**
     * Bytes per buffered record, four int arrays of four bytes each; used for capacity and memory
     * accounting.
     */
    private static final int RECORD_SIZE = 16;
    
    private final List<FlushInfo> segments = new ArrayList<>();
    
    private final ChildDocsBuffer buffer;
    
    private final int skipInterval;
    
    private final Resources resources;
    
    private final TempDirectory store;
    
    private int size = 0;
    
    private TempFileChannel tmpFile = null;
    
    public ChildDocsWriter(Resources resources, TempDirectory store, int bufferSize, int skipInterval) {
        this.resources = resources;
        // For example a 1048576-byte buffer holds 65536 records before a flush.
        int capacity = bufferSize / RECORD_SIZE;
        this.skipInterval = skipInterval;
        this.store = store;
        this.buffer = new ChildDocsBuffer(resources, capacity);
    }
    
    public void add(int parent, int port, int doc) throws IOException {
        
        // Flushing before the add keeps the buffer at or below capacity.
        if (buffer.size == buffer.capacity) {
            flush();
        }

        buffer.add(parent, port, doc);
        // Counts every record added, flushed or not.
        size++;
    }
    
    public ChildDocs documents() throws IOException {
        
        // The buffer must be sorted before it can be seeked by parent.
        buffer.sort();
        
        if (segments.size() == 0) {
            return buffer;
        } else {
            
            // Written bytes are flushed before readers open inputs on the channel.
            tmpFile.flush();
            
            ChildDocs[] s = new ChildDocs[segments.size() + 1];
            for(int i = 0; i < segments.size(); i++) {
                s[i] = new ChildDocsReader(tmpFile, segments.get(i));
            }
            // The buffer comes last, so its children are reported after those of spilled segments.
            s[s.length - 1] = buffer;
            
            return new ChildDocsQueue(s);
        }
    }

    @Override
    public void close() throws IOException {
        if (tmpFile != null) {
            tmpFile.close();
        }
    }
    
    private void flush() throws IOException {
        
        if (tmpFile == null) {
            // All segments share one channel, created on the first flush; each segment is the byte
            // range between its start and end offsets.
            tmpFile = store.newChannel();
        }
        
        long startOffset = tmpFile.getFilePointer();
        int lastDoc = -1;
        int count = 0;
        
        SeekTable seek = new SeekTable(resources, startOffset);
        // The first entry, parent -1, points at the placeholder port/doc pair written next, so
        // every entry points at a pair followed by the delta to the next parent.
        seek.add(lastDoc, startOffset);

        tmpFile.writeVInt(0);
        tmpFile.writeInt(0);
        
        buffer.sort();
        
        for(int i = 0; i < buffer.size; i++) {
            
            int ptr = buffer.index[i];
            
            int doc = buffer.parents[ptr];
            // Parents are written as deltas from the previous record, starting at -1: parents 3,
            // 3, 7 become 4, 0, 4.
            tmpFile.writeVInt(doc - lastDoc);
            count++;
            
            // Entries are taken only at a parent's first child, once at least skipInterval records
            // passed since the last one, and point just past the delta at that child's pair. With
            // skipInterval 2 and parents 3, 3, 7, only parent 7 gets an entry.
            if (doc != lastDoc) {
                lastDoc = doc;
                if (count >= skipInterval) {
                    seek.add(doc, tmpFile.getFilePointer());
                    count = 0;
                }
            }
            
            tmpFile.writeVInt(buffer.ports[ptr]);
            tmpFile.writeInt(buffer.docs[ptr]);
        }
        
        // Closes the table with Integer.MAX_VALUE at the segment's end offset.
        seek.add(Integer.MAX_VALUE, tmpFile.getFilePointer());
        
        segments.add(new FlushInfo(seek, startOffset, tmpFile.getFilePointer()));
        
        // clear keeps the allocated arrays, so later records reuse them.
        buffer.clear();
    }
    
    /**
     * Memory counts the allocated buffer plus every segment's seek table; disk counts each
     * segment's byte range.
     */
    public QueryExplain explain() {
        
        long diskSize = 0;
        long memSize = buffer.memSize();
        
        for(FlushInfo segment : segments) {
            diskSize += segment.diskSize();
            memSize += segment.memSize();
        }
        
        QueryExplain explain = new QueryExplain();
        explain.addCounter("count", size);
        explain.addCounter("segments", segments.size());
        explain.addMemoryUsage("mem-usage", memSize);
        explain.addMemoryUsage("disk-usage", diskSize);
        
        return explain;
    }
    
    @Override
    public String toString() {
        
        long diskSize = 0;
        long memSize = buffer.memSize();
        
        for(FlushInfo segment : segments) {
            diskSize += segment.diskSize();
            memSize += segment.memSize();
        }
        
        return String.format("Child Documents [count=%d, segments=%d, buffer=%.1f%%, mem=%s, disk=%s]", 
                size, segments.size(), buffer.fillRate(), LuceneUtils.formatBytes(memSize), LuceneUtils.formatBytes(diskSize));
    }
    
    /**
     * A segment's seek table and the byte range it occupies in the shared channel.
     */
    private static final class FlushInfo {
        
        private final SeekTable seek;
        
        private final long startOffset;
        
        private final long endOffset;
        
        public FlushInfo(SeekTable seek, long startOffset, long endOffset) {
            this.seek = seek;
            this.startOffset = startOffset;
            this.endOffset = endOffset;
        }

        public long memSize() {
            return seek.memSize();
        }
        
        public long diskSize() {
            return endOffset - startOffset;
        }
    }
    
    /**
     * Holds records in four parallel arrays and sorts only index, a permutation of record
     * positions ordered by parent; top holds the parent being compared or iterated.
     */
    private static class ChildDocsBuffer extends ChildDocs implements Sortable {
        
        private final Resources resources;
        
        /**
         * Hard limit on records; arrays start at min(1024, capacity) and grow toward it.
         */
        private final int capacity;
        
        private int[] index;
        
        private int[] parents;
        
        private int[] ports;
        
        private int[] docs;
        
        private int size = 0;
        
        private int top;
        
        /**
         * i is the current sorted position and ptr the record it points to.
         */
        private int i;
        
        private int ptr = 0;
        
        public ChildDocsBuffer(Resources resources, int capacity) {
            this.resources = resources;
            this.capacity = capacity;
            int initCapacity = Math.min(1024, capacity);
            
            this.index = resources.newIntArray(initCapacity);
            this.parents = resources.newIntArray(initCapacity);
            this.ports = resources.newIntArray(initCapacity);
            this.docs = resources.newIntArray(initCapacity);
        }
        
        @Override
        public int port() {
            return ports[ptr];
        }

        @Override
        public int doc() {
            return docs[ptr];
        }

        @Override
        public void setTop(int i) {
            top = parents[index[i]];
        }

        @Override
        public int compareTop(int i) {
            return top - parents[index[i]];
        }

        @Override
        public void swap(int a, int b) {
            int tmp = index[a];
            index[a] = index[b];
            index[b] = tmp;
        }

        public void add(int parent, int port, int doc) {
            
            if (index.length == size) {
                int oldCapacity = index.length;
                // Growth is capped at capacity, and the old arrays are reported back to resources
                // as oldCapacity records of RECORD_SIZE bytes.
                int newCapacity = Math.min(capacity, ArrayUtil.oversize(size + 1, RECORD_SIZE));
                index = resources.copyOf(index, newCapacity);
                parents = resources.copyOf(parents, newCapacity);
                ports = resources.copyOf(ports, newCapacity);
                docs = resources.copyOf(docs, newCapacity);
                resources.freeArray(oldCapacity, RECORD_SIZE);
            }

            // Each record starts at its own position in index; sorting later reorders index only.
            index[size] = size;
            parents[size] = parent;
            ports[size] = port;
            docs[size] = doc;
            size++;
        }

        public void sort() throws IOException {
            SortUtils.sort(this, 0, size);
        }

        public void clear() {
            size = 0;
        }

        @Override
        public boolean seek(int doc) throws IOException {
            
            top = doc;
            // top holds the probe parent that compareTop uses, so bisectLeft finds its first
            // sorted position; the equality check tells whether that parent has any child.
            i = SortUtils.bisectLeft(this, 0, size);
            
            if (i < size) {
                ptr = index[i];
                return parents[ptr] == doc;
            } else {
                return false;
            }
        }

        @Override
        public boolean next() {
            i++;
            if (i < size) {
                ptr = index[i];
                // After sorting, children of one parent are adjacent, so iteration stops at the
                // first different parent.
                return parents[ptr] == top;
            } else {
                return false;
            }
        }
        
        public long memSize() {
            // Measured on allocated arrays, not on the records in use.
            return index.length * (long)RECORD_SIZE;
        }
        
        public double fillRate() {
            return size / (double)index.length * 100;
        }
    }
    
    /**
     * Reads one spilled segment: after each port/doc pair it reads the delta to the next pair's
     * parent, so nextParent names the parent of the pair not yet read, or Integer.MAX_VALUE at the
     * segment end.
     */
    private static class ChildDocsReader extends ChildDocs {
        
        private final FlushInfo info;
        
        private final TempFileChannel channel;
        
        private TempFileInput input;
        
        private int currentParent;
        
        private int nextParent = Integer.MAX_VALUE;
        
        private int currentPort = -1;
        
        private int currentDoc = -1;
        
        public ChildDocsReader(TempFileChannel channel, FlushInfo info) throws IOException {
            this.channel = channel;
            // Each reader opens its own input, so readers over different segments keep separate
            // positions.
            this.input = channel.openInput(1024);
            this.info = info;
        }

        @Override
        public int port() {
            return currentPort;
        }

        @Override
        public int doc() {
            return currentDoc;
        }
        
        private void readNextParent() throws IOException {
            // Past the end offset the next parent reads as Integer.MAX_VALUE, which stops next()
            // and fails any later match.
            if (input.getFilePointer() < info.endOffset) {
                nextParent += input.readVInt();
            } else {
                nextParent = Integer.MAX_VALUE;
            }
        }

        @Override
        public boolean seek(int doc) throws IOException {
            
            // The seek table gives a parent at or below doc, and the loop relies on input sitting
            // at that parent's pair; pairs of smaller parents are read and dropped.
            nextParent = info.seek.seek(input, doc);
            while(nextParent < doc) {
                currentPort = input.readVInt();
                currentDoc = input.readInt();
                readNextParent();
            }
            
            // currentParent is set only on a match, so next() goes on while the following pair
            // shares that parent.
            if (nextParent == doc) {
                currentParent = doc;
                currentPort = input.readVInt();
                currentDoc = input.readInt();
                readNextParent();
                return true;
            }
            return false;
        }

        @Override
        public boolean next() throws IOException {
            
            if (nextParent == currentParent) {
                currentPort = input.readVInt();
                currentDoc = input.readInt();
                readNextParent();
                return true;
            }
            return false;
        }
        
        @Override
        public ChildDocsReader clone() {
            ChildDocsReader clone = (ChildDocsReader)super.clone();
            input = clone.channel.openInput(1024);
            return clone;
        }
    }
}
