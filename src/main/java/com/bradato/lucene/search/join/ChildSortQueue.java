/*
 * Keeps the best capacity child documents under a field sort, then orders them. addDoc maps each
 * global doc to its segment and stores it in a comparator slot. The slot joins a binary heap whose
 * root is the kept doc that sorts last, and that root is replaced when a better doc arrives. Ties
 * break on global doc id in the sort's direction. sort turns the heap into the final order in
 * place; afterwards doc(i) reads results, and reset must precede reuse.
 */
package com.bradato.lucene.search.join;

import com.bradato.lucene.document.FieldExpressions;
import com.bradato.lucene.search.BradatoSearcher;
import com.bradato.lucene.search.sort.SortComparator;
import com.bradato.lucene.search.sort.SortInfo;
import com.bradato.lucene.util.DocConsumer;
import com.bradato.lucene.util.SegmentOffsets;
import com.bradato.lucene.util.resources.Resources;
import com.bradato.sdk.BradatoIOException;
import com.bradato.sdk.error.SchemaError;
import com.bradato.sdk.search.Sort;

import java.io.IOException;

public final class ChildSortQueue implements DocConsumer {
    
    /**
     * Heap positions start at 1, so position p has children 2p and 2p + 1.
     */
    private static final int ROOT = 1;
    
    private static final int LEFT_CHILD = 2;
    
    private static final int RIGHT_CHILD = 3;

    private final int capacity;
    
    private int size;

    /**
     * Before sort, positions 1..size hold slot ids into docs and the comparator; after sort, the
     * tail holds doc ids.
     */
    private final int[] slots;
    
    private final int[] docs;
    
    private final SegmentOffsets segments;
    
    private final SortComparator comparator;
    
    /**
     * Tie results for doc ids, flipped when the comparator sorts descending.
     */
    private final int defaultLessThan;
    
    private final int defaultGreaterThan;
    
    private int currentSegment = -1;
    
    public ChildSortQueue(BradatoSearcher searcher, Sort sort, int capacity) throws IOException {

        if (sort.isRelevancySort()) {
            throw new BradatoIOException(SchemaError.ILLEGAL_SORT_FIELD_ERROR, "Child documents cannot be orderd by score.");
        }
        
        this.size = 0;
        this.capacity = capacity;
        Resources malloc = searcher.getResources();
        // One extra element because heap positions start at 1; a capacity below 1 still allocates
        // two.
        this.slots = malloc.newIntArray((capacity < 1 ? 2 : capacity + 1));
        this.docs = malloc.newIntArray(slots.length);
        this.comparator = FieldExpressions.getSortComparator(searcher, new SortInfo(searcher, slots.length), sort);
        this.segments = searcher.getSegmentOffsets();
        
        if (comparator.isDescending()) {
            defaultLessThan = 1;
            defaultGreaterThan = -1;
        } else {
            defaultLessThan = -1;
            defaultGreaterThan = 1;
        }
    }
    
    public int size() {
        return size;
    }
    
    public int top() {
        return slots[1];
    }
    
    public void reset() {
        size = 0;
    }
    
    /**
     * Valid only after sort: results sit in the last size elements, best first. With slots.length
     * 4 and size 3, doc(0) is slots[1].
     */
    public int doc(int i) {
        return slots[slots.length - size + i];
    }
    
    public void sort() {
        
        // Each pass sifts the last heap element down from the root within positions 1..i-1 and
        // writes the removed root's doc id at dest, so the worst docs fill the array from its end.
        // dest stays at or above i, so no live heap entry is overwritten.
        int dest = slots.length - 1;
        
        for(int i = size; i > 1; i--) {
            
            int top = slots[1];
            int slot = slots[i];
            int parent = ROOT;
            int child = parent << 1;
            int right = child + 1;
            
            if (right < i && lessThan(slots[right], slots[child])) {
                child = right;
            }
            
            while (child < i && lessThan(slots[child], slot)) {
                slots[parent] = slots[child];
                parent = child;
                child = parent << 1;
                right = child + 1;
                if (right < i && lessThan(slots[right], slots[child])) {
                    child = right;
                }
            }
            
            slots[parent] = slot;
            slots[dest] = docs[top];
            dest--;
        }

        // The last remaining root is the best doc and takes the first result position.
        slots[dest] = docs[slots[1]];
    }
    
    @Override
    public final void addDoc(int doc) throws IOException {

        int segmentId = segments.getSegment(doc);
        int segmentOffset = segments.getOffset(segmentId);
        int segmentDoc = doc - segmentOffset;
        
        // The comparator is switched only on a segment change, so consecutive docs of one segment
        // switch it once.
        if (segmentId != currentSegment) {
            comparator.setSegment(segmentId, segmentOffset);
            currentSegment = segmentId;
        }

        if (size < capacity) {
            
            // While filling, the new slot id equals the current size, so slots 0..capacity-1 are
            // each used once.
            final int slot = size;
            set(slot, doc, segmentDoc);

            int child = ++size;
            int parent = (child >>> 1);
            
            // lessThan is true when a sorts after b, so sifting up keeps the doc that sorts last
            // at the root.
            while(parent > 0 && lessThan(slot, slots[parent])) {
                slots[child] = slots[parent];
                child = parent;
                parent = parent >>> 1;
            }

            slots[child] = slot;
            // The comparator's top follows the root so compareTop can test new docs against it.
            comparator.setTop(slots[ROOT]);
            
        } else if (replaceTop(doc, segmentDoc)) {
            
            // The root's slot is overwritten with the new doc and then sifted down.
            final int slot = slots[ROOT];
            set(slot, doc, segmentDoc);
            int parent = ROOT;
            int child = parent << 1;
            int right = child + 1;
            
            if (right <= size && lessThan(slots[right], slots[child])) {
                child = right;
            }
            
            while (child <= size && lessThan(slots[child], slot)) {
                slots[parent] = slots[child];
                parent = child;
                child = parent << 1;
                right = child + 1;
                if (right <= size && lessThan(slots[right], slots[child])) {
                    child = right;
                }
            }
            
            slots[parent] = slot;
            comparator.setTop(slots[ROOT]);
        }
    }
    
    private void set(int slot, int doc, int segmentDoc) throws IOException {
        
        docs[slot] = doc;
        comparator.set(slot, segmentDoc);
    }
    
    private boolean replaceTop(int doc, int segmentDoc) throws IOException {
        
        int compare = comparator.compareTop(segmentDoc);
        // Replaces the root when the new doc sorts before it; on equal values an ascending sort
        // keeps the smaller doc id and a descending one the larger.
        return compare == 0 ? compare(docs[top()], doc) > 0 : compare > 0;
    }
    
    private boolean lessThan(int a, int b) {
        int compare = comparator.compare(a, b);
        // Same tie rule as replaceTop, applied between two stored slots.
        return compare == 0 ? compare(docs[a], docs[b]) > 0 : compare > 0;
    }
    
    private int compare(int a, int b) {
        if (a > b) {
            return defaultGreaterThan;
        } else if (a < b) {
            return defaultLessThan;
        } else {
            return 0;
        }
    }
}
