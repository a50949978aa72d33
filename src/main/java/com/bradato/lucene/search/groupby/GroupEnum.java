package com.bradato.lucene.search.groupby;

import java.io.IOException;

import org.apache.lucene.util.BytesRef;

/**
 * Iterator over groups in key order; the segment id breaks ties between equal keys when several
 * enumerators are merged.
 */
public abstract class GroupEnum {
    
    private final int segmentId;

    protected GroupEnum() {
        this(0);
    }

    protected GroupEnum(int segmentId) {
        this.segmentId = segmentId;
    }
    
    public final int segmentId() {
        return segmentId;
    }
    
    /** 
     * get the group key, make sure to copy this
     * if need to retain past nextGroup call
     * 
     * @return group key
     */
    public abstract BytesRef key();

    /**
     * get the aggregate score for the group
     * 
     * @return group score
     */
    public abstract float score();
    
    /**
     * @return number of rows for group
     */
    public abstract int rows();

    /**
     * navigate to the next group, returns true on new nextGroup,
     * false on complete
     */
    public abstract boolean nextGroup() throws IOException;

    /**
     * load all rows in group context for the current group
     */
    public abstract void addState(GroupContext context) throws IOException;
}
