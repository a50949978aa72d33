package com.bradato.lucene.search.spans;

import com.bradato.lucene.document.highlight.Match;
import com.bradato.sdk.ingest.IngestFieldValue;

/**
 * Interface for collecting match offsets.
 */
public interface OffsetCollector
{
    /**
     * Collect a match.
     *
     * @param field the field containing the match
     * @param match the match
     */
    void collect(IngestFieldValue field, Match match) ;

    /**
     * Flush any buffered matches
     */
    void flush();
}
