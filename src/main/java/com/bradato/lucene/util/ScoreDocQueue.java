/*
 * Keeps the best-scoring documents up to capacity in a min-heap of slot numbers, while docs and
 * scores hold each slot's data, so entries never move once written. The root slot is the weakest
 * entry: the lowest score and, among equal scores, the higher doc id. push fills slots 0 to
 * capacity-1 in arrival order, then reuses the root's slot whenever replaceTop accepts a document.
 * Subclasses can override set, replaceTop and lessThan to store or compare more per slot.
 */
package com.bradato.lucene.util;

import com.bradato.lucene.util.resources.Resources;

import java.io.IOException;
import java.util.NoSuchElementException;

public class ScoreDocQueue {
    private static final int ROOT        = 1;
    private static final int LEFT_CHILD  = 2;
    private static final int RIGHT_CHILD = 3;

    private final int   capacity;
    private int         size = 0;
    private final int[] slots;
    protected final int[]    docs;
    protected final float[]   scores;

    public ScoreDocQueue(Resources malloc, int capacity) {
        this.capacity = capacity;
        // slots is 1-based and needs capacity+1 entries; docs and scores get the same length,
        // although slot numbers stay below capacity.
        slots = malloc.newIntArray((capacity < 1) ? 2 : capacity + 1);
        docs = malloc.newIntArray(slots.length);
        scores = malloc.newFloatArray(slots.length);
    }

    public final int doc(int slot) {
        return docs[slot];
    }

    public final float score(int slot) {
        return scores[slot];
    }

    public final int size() {
        return size;
    }

    public final int top() {
        return slots[ROOT];
    }

    /**
     * Returns the weakest slot and sifts the last heap entry down from the root; the popped slot's
     * data stays in docs and scores. Throws NoSuchElementException when empty.
     */
    public final int pop() {
        if(size > 1) {
            int top = slots[ROOT];
            int slot = slots[size];

            int parent = ROOT;
            int child = parent << 1;
            int right = child + 1;
            if((right < size) && lessThan(slots[right], slots[child])) {
                child = right;
            }
            while((child < size) && lessThan(slots[child], slot)) {
                slots[parent] = slots[child];
                parent = child;
                child = parent << 1;
                right = child + 1;
                if((right < size) && lessThan(slots[right], slots[child])) {
                    child = right;
                }
            }
            slots[parent] = slot;
            size--;
            return top;
        } else if(size == 1) {
            size = 0;
            return slots[ROOT];
        }
        throw new NoSuchElementException();
    }

    /**
     * Returns the slot the document was written to, or -1 when the queue is full and replaceTop
     * rejects it.
     */
    public final int push(int doc, float score) throws IOException {
        if(size < capacity) {
            int slot = size;
            set(slot, doc, score);
            
            int child = ++size;
            for(int parent = child >>> 1; parent > 0; parent >>>= 1) {
                if(lessThan(slot, slots[parent])) {
                    slots[child] = slots[parent];
                    child = parent;
                } else break;
            }
            slots[child] = slot;
            return slot;
        } else if(replaceTop(doc, score)) {
            // The data is written into the root's slot before sifting, so lessThan already
            // compares the new score and doc.
            int slot = slots[ROOT];
            set(slot, doc, score);

            int parent = ROOT;
            int child = parent << 1;
            int right = child + 1;
            if((right <= size) && lessThan(slots[right], slots[child])) {
                child = right;
            }
            while((child <= size) && lessThan(slots[child], slot)) {
                slots[parent] = slots[child];
                parent = child;
                child = parent << 1;
                right = child + 1;
                if((right <= size) && lessThan(slots[right], slots[child])) {
                    child = right;
                }
            }
            slots[parent] = slot;
            return slot;
        } else {
            return -1;
        }
    }

    protected void set(int slot, int doc, float score) throws IOException {
        docs[slot] = doc;
        scores[slot] = score;
    }

    /**
     * Accepts only a score strictly above the weakest one; an equal score is rejected, so among
     * ties the earlier document stays.
     */
    protected boolean replaceTop(int doc, float score) throws IOException {
        return score > scores[top()];
    }
    
    /**
     * A lower score is less; on equal scores the larger doc id counts as less, so it is evicted
     * first.
     */
    protected boolean lessThan(int a, int b) {
        float ascore = scores[a];
        float bscore = scores[b];
        return ascore < bscore ||
               (ascore == bscore && docs[a] > docs[b]);
    }
}
