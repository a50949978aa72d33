package com.bradato.sdk.search;

/**
 * How highlighted text (teasers, matched terms and scopes) is written.
 */
public enum HighlightMode {
    /** Plain text, with scopes annotated. */
    TEXT,
    /** HTML markup. */
    HTML,
    /** XML markup. */
    XML,
    /** The text as stored, without markup. */
    RAW
}
