/*
 * Lifecycle stages of a query channel; callers compare ordinals, so declaration order matters and
 * OFFLINE ranks last.
 */
package com.bradato.platform.engine.query;

enum QueryState {
    INIT,
    HTTP,
    CONNECTING,
    METADATA,
    ESTABLISHED,
    SESSION,
    SEARCH,
    STREAM,
    FACET,
    FACETS_DONE,
    REQUEST_DOCS,
    RECEIVE_DOCS,
    FEEDBACK,    
    DONE,
    OFFLINE,
    ;
    
}
