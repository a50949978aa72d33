/*
 * Mirror of the local enumerator over a GroupWriter's hash: it visits hash positions in order but
 * yields only keys the codec reports as not local. Score and row count come directly from the
 * writer's arrays. addState loads the group's rows from the writer's blocks into the context.
 */
package com.bradato.lucene.search.groupby;

import java.io.IOException;

import org.apache.lucene.util.BytesRef;

/**
 * Enumerates in memory GroupWriter in ordered by group key,
 * only return non local rows
 */
final class RemoteGroupEnum extends GroupEnum {

    private final GroupWriter writer;
    private final int groupCount; // group count
    private int rowCount; // row count
    private int termId;
    private int groupIter;
    private final BytesRef term;        
    
    public RemoteGroupEnum(int segmentId, GroupWriter writer) {
        super(segmentId);
        termId = 0;
        groupIter = 0;
        term = new BytesRef();
        this.writer = writer;
        this.groupCount = writer.hash.size();
    }
    
    public boolean nextGroup() {
        
        // Local keys are passed over without returning, and groupIter still moves past them.
        // listHead repositions the writer's block cursor on each visited group, so this enum and
        // others must not interleave reads on the same writer.
        while (groupIter < groupCount) {
            termId = writer.hash.get(groupIter);
            writer.hash.getTerm(term, termId);
            writer.listHead(termId);
            rowCount = writer.rowCounts[termId];
            groupIter++;
            // add all remote rows to iterator
            if (!writer.codec.isLocal(term)) {
                return true;
            }        
        }
        return false;
    }
    
    public BytesRef key() {
        return term;
    }
    
    public float score() {        
        return writer.scores[termId];
    }
    
    public int rows() {
        return rowCount;
    }
    
    public void addState(GroupContext context) throws IOException {
        writer.addRows(context, termId);
    }
}
