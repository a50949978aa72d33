/*
 * Combines two VectorScorers into one. A term is accepted if either side accepts it, and score and
 * collect run first and then second against the same reader and the same output collection.
 * valueOf returns the other side instead of wrapping a null one, so an optional scorer can be
 * folded in; if both are null it returns null.
 */
package com.bradato.lucene.document.highlight.vector;

import com.bradato.lucene.document.highlight.Match;
import com.bradato.lucene.document.highlight.PositionSet;

import java.io.IOException;
import java.util.Collection;

import org.apache.lucene.util.BytesRef;

public class MultiHighlighter extends VectorScorer {

    private final VectorScorer first;
    private final VectorScorer second;

    public MultiHighlighter(VectorScorer first, VectorScorer second) {
        this.first = first;
        this.second = second;
    }

    public static VectorScorer valueOf(VectorScorer first, VectorScorer second) {
        if (first == null) {
            return second;
        }
        if (second == null) {
            return first;
        }
        return new MultiHighlighter(first, second);
    }

    public @Override boolean accept(BytesRef text) {
        return first.accept(text) || second.accept(text);
    }

    /**
     * Both scorers append to the one matches collection, and nothing here removes matches that the
     * two report in common.
     */
    public @Override void score(VectorReader reader, Collection<Match> matches) throws IOException {
        first.score(reader, matches);
        second.score(reader, matches);
    }

    public @Override void collect(VectorReader reader, PositionSet positions) throws IOException {
        first.collect(reader, positions);
        second.collect(reader, positions);
    }

}
