/*
 * Kinds of score table, each fixing the ascending flag that ScoreTable uses for its segments by
 * default. Only FREQUENCY is ascending.
 */
package com.bradato.lucene.search.relevancy;

public enum ScoreTableType {
    FREQUENCY(true),
    POSITION(false),
    PROXIMITY(false);

    private final boolean asc;

    private ScoreTableType(boolean asc) {
        this.asc = asc;
    }

    public boolean ascending() {
        return this.asc;
    }
}
