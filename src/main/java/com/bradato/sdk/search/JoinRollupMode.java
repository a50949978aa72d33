package com.bradato.sdk.search;

/**
 * How the results of a join are returned.
 */
public enum JoinRollupMode {
    /** Each parent document with its joined children below it. */
    TREE,
    /** Each parent document with the fields of its children rolled into it. */
    AGGREGATE,
    /** One flat row per joined combination, as a relational join returns it. */
    SQL
}
