package com.bradato.sdk.search.relevancy;

/**
 * How matching terms and phrases score.
 */
public enum ScoreMode {
    /** Every match scores the same. */
    CONSTANT,
    /** Scores by where the match is found (position based span scoring). */
    POSITION,
    /** Term frequency and inverse document frequency. */
    TFIDF,
    /** BM25 without length normalization (b = 0). */
    BM11,
    /** BM25 with full length normalization (b = 1). */
    BM15
}
