/*
 * Merge queue that ranks engine results by score, highest first, and accepts only channels that
 * report unsorted results.
 */
package com.bradato.platform.engine.query;

/**
 * The {@code ScoreQueue} class order document selection based on search score.
 */
final class ScoreQueue extends MergeQueue {

    /**
     * Score of the current top column, cached by setTop so each comparison reads only one score.
     */
    private float topScore;

    
    public ScoreQueue(int columns) {
        super(columns);
    }

    
    @Override
    protected void setTop(int column) {
        topScore = score(column);
    }


    @Override
    protected boolean lessThan(int column) {
        // True when the column scores below the top, so higher scores come out first.
        return topScore>score(column);
    }
    
    
    @Override
    public boolean validate(QueryChannel channel) {
        // An invalid or null channel is skipped; a valid sorted channel throws, because score
        // merging needs every engine to be unsorted.
        if (SearchUtils.isValid(channel)) {
            if (channel.isSorted()) {
                throw new IllegalStateException("Sorting inconsistent across engines");
            } else {
                return true;
            }
        } else {
            return false;
        }
    }
    
}
