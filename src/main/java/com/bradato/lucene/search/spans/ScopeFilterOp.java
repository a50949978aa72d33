package com.bradato.lucene.search.spans;

import com.bradato.sdk.search.query.phrase.AnchorFilter;

/**
 * The operations on scope used by {@link ScopeFilterSpan}.
 *
 */
public enum ScopeFilterOp {
    /**
     * Only contains matches.
     */
    CONTAINS,
    /**
     * Span's completeness within the scope.
     */
    COMPLETENESS {
        // The distance is the number of scope positions the span leaves uncovered, floored at
        // zero; a span of 2 positions in a scope of 5 gives 3.
        @Override
        public int distance(final SpanEnum span, final SpanEnum scope) {
            return Math.max(0, (scope.end - scope.start) - (span.end - span.start));
        }
    },
    /**
     * Span must start at the scope's start.
     */
    STARTSWITH {
        @Override
        public boolean accept(final SpanEnum span, final SpanEnum scope) {
            return span.start == scope.start;
        }
    },
    /**
     * Span must end at the scope's end.
     */
    ENDSWITH {
        @Override
        public boolean accept(final SpanEnum span, final SpanEnum scope) {
            return span.end == scope.end;
        }
    },
    /**
     * Span must match the scope's end and start.
     */
    EQUALS {
        @Override
        public boolean accept(final SpanEnum span, final SpanEnum scope) {
            return (span.start == scope.start) && (span.end == scope.end);
        }
    };

    /**
     * By default every pairing of span and scope is accepted; only the anchored operations narrow
     * this.
     */
    public boolean accept(final SpanEnum span, final SpanEnum scope) {
        return true;
    }

    public int distance(final SpanEnum span, final SpanEnum scope) {
        return 0;
    }

    /**
     * Any anchor mode without a case here, including ones added later, falls back to CONTAINS.
     */
    public static ScopeFilterOp valueOf(AnchorFilter.AnchorMode mode) {
        switch(mode) {
        case STARTSWITH:
            return STARTSWITH;
        case ENDSWITH:
            return ENDSWITH;
        case EQUALS:
            return EQUALS;
        case COMPLETENESS:
            return COMPLETENESS;
        default:
            return CONTAINS;
        }
    }
}
