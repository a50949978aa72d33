/*
 * Shared contract for the highlighters. accept tests a term's bytes, score appends Match objects
 * for the reader's document, and collect records only the matched positions.
 */
package com.bradato.lucene.document.highlight.vector;

import com.bradato.lucene.document.highlight.Match;
import com.bradato.lucene.document.highlight.PositionSet;

import java.io.IOException;
import java.util.Collection;

import org.apache.lucene.util.BytesRef;

public abstract class VectorScorer {

    public abstract boolean accept(BytesRef text);

    public abstract void score(VectorReader reader, Collection<Match> matches) throws IOException;

    public abstract void collect(VectorReader reader, PositionSet positions) throws IOException;

}
