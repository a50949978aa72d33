/*
 * Holds groups in memory for sorting. writeGroup saves each group's result to an output, records
 * its file offset and inserts its sort values into a slot of the SortGroupContext. rowids is a
 * permutation of slot numbers that sorting reorders by comparing slots. reset sorts and positions
 * on the first group, next walks the rest in order, and each step loads the slot into state and
 * top. flush sorts and hands the data to a GroupReader over a temp file, advancing startRow so
 * group ids stay distinct across runs.
 */
package com.bradato.lucene.search.groupby;

import com.bradato.lucene.search.QuerySearcher;
import com.bradato.lucene.store.TempFile;
import com.bradato.lucene.util.SortUtils;
import com.bradato.lucene.util.Sortable;

import java.io.IOException;

import org.apache.lucene.store.IndexOutput;

/** array based buffer for sorting groups */
final class GroupArray extends GroupBuffer implements SortGroupEnum, Sortable {

    /**
     * Sorting swaps only these entries; offsets and the context's slots stay indexed by insertion
     * slot.
     */
    protected int[] rowids;
    protected long[] offsets;
    protected final SortGroupContext slots;
    private int topSlot = -1;
    private final int[] rowDocs;
    private final int[] rowPorts;
    
    public GroupArray(QuerySearcher searcher, SortGroupContext slots, int depth) throws IOException {
        super(searcher, slots, depth);
        this.slots = slots;
        int capacity = searcher.getBufferSize();
        this.rowids = malloc.newIntArray(capacity);
        this.offsets = malloc.newLongArray(capacity);
        this.rowDocs = new int[depth];
        this.rowPorts = new int[depth];
    }
    
    /**
     * writeGroup writes at index size without a bound check, so this must be false before each
     * write.
     */
    public boolean isFull() {
        return size == rowids.length;
    }
    
    public GroupBuffer flush(TempFile idxFile) throws IOException {
        sort();
        GroupBuffer reader = new GroupReader(this, idxFile);
        // Later ids continue after the flushed ones, so after two flushes of 1000 groups the next
        // id starts at 2000.
        startRow += size;
        size = 0;
        return reader;
    }
    
    private void seek(int i) {
        int slot = rowids[i];
        slots.seek(state, slot);
        // The id comes from the insertion slot, not the sorted position.
        top.id = startRow + slot;
        top.offset = offsets[slot];
    }
    
    public void reset() throws IOException {
        sort();
        cursor = 0;
        seek(0);
    }
    
    private void sort() throws IOException {
        SortUtils.sort(this, 0, size);
    }
    
    @Override
    public boolean next() throws IOException {
        // Pre-increment, because reset has already positioned on entry 0.
        if(++cursor < size) {
            seek(cursor);
            return true;
        } else {
            return false;
        }
    }
    
    @Override
    public void setTop(int i) throws IOException {
        // The pivot is remembered by slot, since swaps only move rowids entries.
        topSlot = rowids[i];
    }
    
    @Override
    public int compareTop(int i) throws IOException {
        return slots.compareSlots(topSlot, rowids[i]);
    }
    
    @Override
    public void swap(int a, int b) {
        int rowid = rowids[a];
        rowids[a] = rowids[b];
        rowids[b] = rowid;
    }

    public void writeGroup(IndexOutput output) throws IOException {
        // Starts as the identity entry; sort later reorders it.
        rowids[size] = size;
        offsets[size] = output.getFilePointer();
        slots.saveResult(output);
        slots.insert(size);
        size++;
    }
    
    @Override
    public void close() {
        // Lengths are read before the arrays are dropped, so the allocator gets back the same
        // sizes it handed out.
        int rowidsLength = rowids.length;
        int offsetsLength = offsets.length;
        rowids = null;
        offsets = null;
        malloc.freeIntArray(rowidsLength);
        malloc.freeLongArray(offsetsLength);
    }
}
