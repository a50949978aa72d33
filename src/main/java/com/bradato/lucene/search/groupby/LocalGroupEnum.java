/*
 * Iterates the groups in a GroupWriter's hash in hash position order, skipping every key that the
 * codec does not mark as local. Score and row count are read straight from the writer's arrays, so
 * they reflect the writer's state at the time of the call. addState replays the group's rows from
 * the writer's blocks into the context.
 */
package com.bradato.lucene.search.groupby;

import java.io.IOException;

import org.apache.lucene.util.BytesRef;

/**
 * Enumerates in memory GroupWriter in order of group key
 */
final class LocalGroupEnum extends GroupEnum {
    
    private final GroupWriter writer;
    private final int groupCount; // group count
    private int rowCount; // row count
    private int termId;
    private int groupIter;
    private final BytesRef term;        
    
    public LocalGroupEnum(int segmentId, GroupWriter writer) {
        super(segmentId);
        termId = 0;
        groupIter = 0;
        term = new BytesRef();
        this.writer = writer;
        // The group count is fixed here, so keys added to the hash afterwards are not visited.
        this.groupCount = writer.hash.size();
    }
    
    public boolean nextGroup() {      
        // groupIter also advances past skipped remote keys, so each hash position is visited once.
        // listHead moves the writer's shared block cursor to this group's row list.
        while (groupIter < groupCount) {
            termId = writer.hash.get(groupIter);
            writer.hash.getTerm(term, termId);
            writer.listHead(termId);
            rowCount = writer.rowCounts[termId];
            groupIter++;
            // add all local rows to iterator
            if (writer.codec.isLocal(term)) {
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
