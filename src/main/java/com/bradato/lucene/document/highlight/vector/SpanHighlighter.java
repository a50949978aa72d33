/*
 * Highlights span queries against one document's term vector. add registers a span with its boost
 * and also pulls the span's terms back in through addTerm, so that accept can test term bytes by
 * exact match or by automaton. score and collect walk the registered spans and ask the
 * VectorReader for an enumeration already on its document. Each hit is fed into Match objects or
 * into a PositionSet, with a flush after every hit.
 */
package com.bradato.lucene.document.highlight.vector;

import com.bradato.lucene.document.highlight.Highlighter;
import com.bradato.lucene.document.highlight.Match;
import com.bradato.lucene.document.highlight.PositionSet;
import com.bradato.lucene.search.spans.OffsetCollector;
import com.bradato.lucene.search.spans.Span;
import com.bradato.lucene.search.spans.SpanEnum;
import com.bradato.sdk.ingest.IngestFieldValue;
import com.bradato.util.BradatoLogger;

import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.apache.lucene.util.BytesRef;
import org.apache.lucene.util.automaton.Automaton;
import org.apache.lucene.util.automaton.ByteRunAutomaton;

public class SpanHighlighter extends VectorScorer {

    private static final BradatoLogger log = BradatoLogger.getLogger(Highlighter.class);

    private final Set<BytesRef> queryTerms = new HashSet<BytesRef>();
    /**
     * Singly linked list with the newest entry first, so spans are processed in the reverse order
     * of their add calls.
     */
    private SpanEntry spans = null;
    /**
     * Newest-first linked list of automata registered through addTerm(Automaton).
     */
    private Matcher matchers = null;

    public void addTerm(Automaton text) {
        matchers = new Matcher(text, matchers);
    }

    public void addTerm(BytesRef term) {
        queryTerms.add(term);
    }

    /**
     * Registers the spans' terms for accept only; unlike add, it records no span for scoring.
     */
    public void extractTerms(Span[] spans) {
        for (Span span: spans) {
            span.extractTerms(this);
        }
    }

    /**
     * A null span is ignored.
     */
    public void add(Span span, float boost) {
        if (span != null) {
            spans = new SpanEntry(span, boost, spans);
            span.extractTerms(this);
        }
    }


    public @Override boolean accept(BytesRef text) {
        if (queryTerms.contains(text)) {
            return true;
        }
        for (Matcher m = matchers; m != null; m = m.next) {
            // Runs the automaton over the term's raw bytes, and the whole byte range must be
            // accepted.
            if (m.automaton.run(text.bytes, text.offset, text.length)) {
                return true;
            }
        }
        return false;
    }

    public @Override void score(VectorReader reader, Collection<Match> matches) throws IOException {
        Collector c = new Collector();
        c.matches = matches;
        for (SpanEntry entry = spans; entry != null; entry = entry.next) {
            SpanEnum s = reader.spans(entry.span, entry.boost);
            if (s != null) {
                // A do-while is used because reader.spans returns an enumeration already advanced
                // to the document, so the current hit must be collected before next is asked for
                // another.
                do {
                    s.collect(c);
                    // Resetting lastEndPos after each hit limits merging to matches reported
                    // within a single s.collect call.
                    c.flush();
                } while (s.next());
            }
        }
    }

    public @Override void collect(VectorReader reader, PositionSet positions) throws IOException {
        for (SpanEntry entry = spans; entry != null; entry = entry.next) {
            SpanEnum s = reader.spans(entry.span, entry.boost);
            if (s != null) {
                do {
                    s.collect(positions);
                    positions.flush();
                } while (s.next());
            }
        }
    }

    /**
     * Adds each match with a non-empty offset range. When a match starts at or before the previous
     * match's end position, it also adds a combined match covering both.
     */
    private static final class Collector implements OffsetCollector {
        private Collection<Match> matches;
        private int lastStartOffset, lastEndOffset;
        private int lastStartPos, lastEndPos;

        public @Override void flush() {
            lastEndPos = -1;
        }

        public @Override void collect(IngestFieldValue fieldValue, Match match) {
            if (match.startOffset < match.endOffset) {
                matches.add(match);

                // Example: previous positions 3–5 with offsets 10–25, then a new match at
                // positions 5–7 with offsets 24–40, adds an extra Match at positions 3–7 with
                // offsets 10–40.
                if (match.startPos <= lastEndPos) {
                    matches.add(new Match(lastStartPos, Math.max(match.endPos, lastEndPos), lastStartOffset, Math.max(match.endOffset, lastEndOffset)));
                }

                lastStartPos = match.startPos;
                lastEndPos = match.endPos;
                lastStartOffset = match.startOffset;
                lastEndOffset = match.endOffset;
            }
        }

    }

    private static final class SpanEntry {
        private final Span span;
        private final float boost;
        private final SpanEntry next;

        public SpanEntry(Span span, float boost, SpanEntry next) {
            this.span = span;
            this.boost = boost;
            this.next = next;
        }
    }

    private static final class Matcher {
        private final ByteRunAutomaton automaton;
        private final Matcher next;

        public Matcher(Automaton text, Matcher next) {
            this.automaton = new ByteRunAutomaton(text);
            this.next = next;
        }
    }

}
