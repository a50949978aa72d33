/*
 * Merge queue that ranks engine results by their sort-field string values, comparing keys in
 * order, each ascending or descending as the request's Sort list gives it.
 */
package com.bradato.platform.engine.query;

import com.bradato.sdk.search.Sort;

import java.util.List;

final class SortQueue extends MergeQueue {
    
    /**
     * One flag per sort key plus one extra slot that stays false, meaning ascending; with no sort
     * list there is a single ascending slot.
     */
    private final boolean[] descending;  
    private String[] topValues;
    
    public SortQueue(List<Sort> sort, int columns) {
        super(columns);
        if (sort!=null) {
            this.descending = new boolean[sort.size()+1];
            int i = 0;
            for (Sort s : sort) {
                descending[i] = Sort.SortOrder.DESCENDING.equals(s.getOrder());
                i++;
            }
        } else {
            this.descending = new boolean[1];
        }
    }
    
    @Override
    public boolean validate(QueryChannel channel) {
        // Mirror of ScoreQueue: a valid channel must report sorted results or the merge throws.
        if (SearchUtils.isValid(channel)) {
            if (channel.isSorted()) {
                return true;
            } else {
                throw new IllegalStateException("Sorting inconsistent across engines");
            }
        } 
        return false;
    }

    @Override
    protected void setTop(int column) {
        topValues = values(column);
    }    

    /**
     * The first key that differs decides. For an ascending key, top < column returns true, so the
     * column ranks after the top; a tie on every key returns false.
     */
    @Override
    protected boolean lessThan(int column) {
        String[] b = values(column);
        for (int i=0; i<topValues.length; i++) {
            int c = SearchUtils.compare(topValues[i], b[i]);
            if  (c<0) {
                return !descending[i];
            } else if (c>0) {
                return descending[i];
            }
        }
        return false;
    }

    
}
