package com.bradato.sdk.search;

/**
 * How facets count documents reached through joins.
 */
public enum JoinFacetMode {
    /** Each document counts once, however many joined rows reach it. */
    DISTINCT,
    /** Each joined row counts. */
    ALL
}
