/*
 * Merges several key-ordered GroupEnums into one ordered stream with a priority queue. Groups with
 * equal keys are collapsed, their scores and row counts summed. The enums that supplied the
 * current group are kept so that addState can pass each of their states to the context, and so
 * that only they are advanced on the next call.
 */
package com.bradato.lucene.search.groupby;

import com.bradato.lucene.util.PriorityQueue;
import com.bradato.lucene.util.resources.Resources;

import java.io.IOException;

import org.apache.lucene.util.BytesRef;

/**
 * Multi segment group iterator produces merged scores and optional
 * group state over ordered input
 */
final class MultiGroupEnum extends GroupEnum {
    
    private final Queue queue;
    private final GroupEnum[] segments;
    private int size = 0;
    private int cursor = 0; 
    private BytesRef key;
    private float score;
    private int rows;          
    
    public MultiGroupEnum(Resources malloc, GroupEnum[] segments) throws IOException {        
        this.segments = segments;
        queue = new Queue(malloc, segments.length);
        for (GroupEnum segment : segments) {
            // Each input is primed once; inputs with no groups never enter the queue.
            if (segment.nextGroup()) {
                queue.fastAdd(segment);
            }
        }        
    }
    
    public BytesRef key() {
        return key;
    }
    
    public float score() {        
        return score;
    }
    
    public int rows() {
        return rows;        
    }
    
    public boolean nextGroup() throws IOException {
        
        // Only the enums that supplied the previous group are advanced; on the first call size is
        // 0, so the primed inputs are used as they are.
        for (int i = 0; i < size; i++) {
            if (segments[i].nextGroup()) {
                queue.fastAdd(segments[i]);
            }            
        } 
        // pop off off each group that has same term
        size = 0;
        cursor = 0;
        if (queue.size() > 0) {
            // The segments array is reused as scratch for the enums popped for this group. key
            // refers to the first enum's key, so it stays valid only until the next call.
            segments[0] = queue.pop();
            key = segments[0].key();
            score = segments[0].score();
            rows = segments[0].rows();
            size = 1;
            // Equal keys are summed; for example, score 1.0 with 2 rows and score 0.5 with 1 row
            // merge into 1.5 with 3 rows.
            while (queue.size() > 0 && key.bytesEquals(queue.top().key())) {
                segments[size] = queue.pop();
                score += segments[size].score();
                rows += segments[size].rows();
                size++;
            }
            return true;
        }
        return false;
    }
        
    public void addState(GroupContext context) throws IOException {
        // add the states of all segments of the current group - it is up to the aggregator
        // to decide what to do with them
        while (cursor < size) {
            segments[cursor].addState(context);
            cursor++;
        }
    }
    
    private static class Queue extends PriorityQueue<GroupEnum> {

        public Queue(Resources malloc, int size) {
            super(malloc, size);
        }

        @Override
        protected boolean lessThan(GroupEnum a, GroupEnum b) {
            int cmp = a.key().compareTo(b.key());
            // Ties on key are broken by ascending segmentId, so equal groups pop in a fixed order.
            return cmp == 0 ? a.segmentId() < b.segmentId() : cmp < 0;
        } 
    }
}
