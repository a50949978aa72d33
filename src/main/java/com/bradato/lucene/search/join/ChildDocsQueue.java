/*
 * Chains several ChildDocs segments into one cursor that reports a parent's children segment by
 * segment, in array order.
 */
package com.bradato.lucene.search.join;

import java.io.IOException;

final class ChildDocsQueue extends ChildDocs {

    private final ChildDocs[] segments;
    
    private ChildDocs selected = null;
    
    /**
     * Index of the next segment to try; seek and next move it past each segment they select.
     */
    private int current = 0;
    
    /**
     * Parent of the last seek, reused when next moves on to later segments.
     */
    private int target = -1;
    
    public ChildDocsQueue(ChildDocs[] segments) {
       this.segments = segments;
    }
    
    @Override
    public int port() {
        return selected.port();
    }

    @Override
    public int doc() {
        return selected.doc();
    }

    @Override
    public boolean seek(int doc) throws IOException {
        
        target = doc;
        for(current = 0; current < segments.length;) {
            selected = segments[current];
            current++;
            // Segments without the parent are passed over; selected ends on the first one that has
            // it.
            if (selected.seek(doc)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean next() throws IOException {
        // Must follow a seek that returned true; once the selected segment runs out, the remaining
        // segments are seeked to the same parent.
        if (selected.next()) {
            return true;
        }
        for(; current < segments.length;) {
            selected = segments[current];
            current++;
            if (selected.seek(target)) {
                return true;
            }
        }
        return false;
    }
    
    @Override
    public ChildDocsQueue clone() {
        // The copy gets cloned segments and fresh position state.
        ChildDocs[] newSegments = new ChildDocs[segments.length];
        for(int i = 0; i < segments.length; i++) {
            newSegments[i] = segments[i].clone();
        }
        return new ChildDocsQueue(newSegments);
    }
}
