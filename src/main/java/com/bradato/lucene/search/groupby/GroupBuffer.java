/*
 * Base for buffers that hold grouped rows in a shared StreamBuffer state. The current group lives
 * in `top`, whose id, score and file offset are exposed through rowid, score and offset. The
 * copying constructor takes the allocator, depth and startRow from a source buffer, so a buffer
 * built from it keeps the same row numbering.
 */
package com.bradato.lucene.search.groupby;

import com.bradato.lucene.search.QuerySearcher;
import com.bradato.lucene.search.row.SortRow;
import com.bradato.lucene.search.stream.StreamBuffer;

import java.io.IOException;

abstract class GroupBuffer extends StreamBuffer {
    
    protected final Group top = new Group();
    protected final int depth;
    /**
     * First id of this buffer's groups; the ids of the current groups are offsets from it.
     */
    protected long startRow;
    
    public GroupBuffer(QuerySearcher searcher, SortGroupContext slots, int depth) throws IOException {
        super(searcher.getResources(), slots.getState());
        this.depth = depth;
        this.startRow = 0;
    }
    
    protected GroupBuffer(GroupBuffer source, SortGroupContext slots) {
        super(source.malloc, slots.getState());
        this.depth = source.depth;
        this.startRow = source.startRow;
    }
    
    public final Group top() {
        return top;
    }
    
    @Override
    public final long rowid() {
        return top.id;
    }
    
    @Override
    public final float score() {
        return top.score;
    }
    
    public final long offset() {
        return top.offset;
    }
    
    public static final class Group extends SortRow {
        /**
         * Position in the output where this group's saved result begins.
         */
        protected long offset;
        
        public Group() {
            
        }
    }
}
