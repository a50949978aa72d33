package com.bradato.lucene.search.spans;

import com.bradato.lucene.document.highlight.vector.SpanHighlighter;
import com.bradato.lucene.index.memory.DocumentIndexReader;
import com.bradato.lucene.index.memory.MemoryIndexReader;
import com.bradato.lucene.search.query.BradatoQuery;
import com.bradato.lucene.search.trigger.QueryTrigger;
import com.bradato.lucene.search.trigger.SpanTrigger;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Arrays;
import java.util.List;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.PostingsEnum;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.DocIdSetIterator;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.util.BytesRef;

/**
 * The base class for position based matches (spans).  Spans use a custom span
 * enumeration.
 *
 */
public abstract class Span implements Externalizable {

    /**
     * Shared zero-length array, also used as the type hint in toArray(List).
     */
    public static final Span[] EMPTY_ARRAY = new Span[0];

    /**
     * The base flags used while doing a search. This includes POSITIONS and PAYLOADS.
     * @see org.apache.lucene.index.PostingsEnum
     */
    public static final int SEARCH_FLAGS = PostingsEnum.PAYLOADS;

    /**
     * The base flags used while doing highlighting.  This should include OFFSETS and POSITIONS.
     * @see org.apache.lucene.index.PostingsEnum
     */
    public static final int HIGHLIGHT_FLAGS = PostingsEnum.POSITIONS | PostingsEnum.OFFSETS | PostingsEnum.PAYLOADS;

    /**
     * Create a new span with a boost of one.
     */
    protected Span() {
        // Boost defaults to 1 so that no-argument spans do not change scores.
        this(1.0f);
    }

    /**
     * Create a new span with the give boost.  The boost should be required
     * to generate a valid weight for the span.  Note that the method
     * {@link Span#weight(SpanQuery, SimScorer, IndexSearcher)} may return
     * null if the span is not valid on the local index.  A boost of zero
     * should never have a null weight.
     * @param boost         The boost value (by default this should be 1).
     */
    public Span(final float boost) {
        super();
        this.boost = boost;
    }

    /**
     * @return The boost value.
     */
    public float boost() {
        return boost;
    }

    /**
     * @return The number of terms in the span.
     */
    public int size() {
        return 0;
    }

    /**
     * @return The <em>maximum</em> slop required within the span's offspring span
     *         groups (and, n-distance, and other span operations that have a maximum slop).
     */
    public int maxSlop() {
        return 0;
    }

    /**
     * Generates an equivalent but more optimized span object.  If no optimization
     * is possible, this method should return the current span.
     * @param reader        The reader to use when rewriting offspring spans.
     * @return              A more optimized span.
     * @exception IOException       Thrown iff thrown from the reader.
     */
    public abstract Span rewrite(IndexReader reader) throws IOException;

    /**
     * Collects terms that both hit the index and should be
     * highlighted.  Implementations that are composite (have children spans)
     * should provide the appropriate child span terms.
     *
     * @param highlighter   The highlighter to collect the terms to.
     */
    public void extractTerms(final SpanHighlighter highlighter) {
    }

    /**
     * Collects terms that both hit the index and should be
     * scored.  Implementations that are composite (have children spans)
     * should provide the appropriate child span terms.
     *
     * @param collector     The collector to collect the terms to.
     * @exception IOException   Thrown if the terms cannot be loaded.
     */
    public abstract void extractTerms(BradatoQuery.ScoreTermCollector collector) throws IOException;

    /**
     * Creates a span weight for this span.  All spans should override this method.
     * The span must always return a null span enum if the field it is bound to
     * is not known to the reader while executing
     * {@link SpanWeight#spans(LeafReaderContext, Bits, int)}.
     * @param searchQuery   The top level (root) query, that is passed throughout the
     *                      construction of a search weight tree.
     * @param scorer        The simulated scorer that generates a linear model for
     *                      span scoring.  This removes some of the field binding
     *                      issues the span type possess.
     * @param searcher      The index searcher for this index.
     * @return              Null if the field is not known to the reader or the
     *                      spans weight instance.
     * @exception IOException       Thrown iff thrown from being called.
     */
    public abstract SpanWeight weight(SpanQuery searchQuery, SimScorer scorer, IndexSearcher searcher) throws IOException;

    /**
     * Creates a span enum for this span.  All spans must override this method
     * to enumeration spans while scoring/explaining a document.  An important
     * distinction between a span weight enum and a document enum is that the
     * document enum supports calls back to the parent weight.  This means that
     * it is convenient, but not strictly required, to derive a logically
     * equivalent DocIdSetIterator to create non-doc based enums.
     * @param reader        The index reader supplied to weight generation.
     * @param freqWeight    The weight applied to the span's frequency.
     * @return              Null if the span cannot be enumerated or the span
     *                          enum instance.
     * @exception IOException           Thrown iff thrown from being called.
     */
    public abstract SpanEnum spans(DocumentIndexReader reader, float freqWeight) throws IOException;

    /**
     * Create a trigger.  A trigger is meant to detect a document match, with the
     * constraint that the trigger will is fast enough to execute on a document
     * pre-filter.  By default this returns a {@link SpanTrigger}
     * @param field     The field being searched by the trigger.
     * @return          A query routing trigger instance.
     */
    public QueryTrigger toQueryTrigger(final String field) {
        return new SpanTrigger(field, this);
    }

    /**
     * Returns true if the trigger matches the document.  The default implementation
     * matches {@link QueryTrigger}.
     * @param reader    The reader containing the document.
     * @return          True if the document matches the trigger.
     * @exception IOException   Thrown if the reader throws an exception.
     */
    public boolean match(final MemoryIndexReader reader) throws IOException {
        // The weight is fixed at 1 because only the presence of a match matters here.
        final SpanEnum spans = spans(reader, 1.0f);
        return (spans != null) && (spans.nextDoc() != DocIdSetIterator.NO_MORE_DOCS);
    }

    /**
     * Collects offsets from the span.
     * @param reader
     * @param collector
     * @throws IOException
     */
    public void collect(final MemoryIndexReader reader, final OffsetCollector collector) throws IOException {
        // This may seem strange to flush the collected and then collect, flush it, and collect
        // flush until hasMore is false.
        //
        // The reason for this is to avoid useless #collect and #flush calls at the span parent
        // levels.  Basically if the intermediate enums don't want to fall through, they don't
        // but still report that enumeration has completed.
        final SpanEnum spans = spans(reader, 1.0f);
        // Each span is collected then flushed on its own, so offsets are never merged across
        // spans.
        if ((spans != null) && (spans.nextDoc() != DocIdSetIterator.NO_MORE_DOCS)) {
            do {
                spans.collect(collector);
                collector.flush();
            }
            while (spans.next());
        }
    }

    @Override
    public int hashCode() {
        // Hashes the exact float bits, consistent with the == comparison in equals.
        return Float.floatToIntBits(boost);
    }

    @Override
    @edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "FE", justification = "== is correct")
    public boolean equals(final Object other) {
        if (other instanceof Span) {
            // Exact float equality is intended; subclasses build their own equals on top of this.
            return boost == ((Span) other).boost;
        }
        return false;
    }

    /**
     * Both helpers read index 0 first, so an empty array throws.
     */
    protected static int size(final Span[] spans) {
        int size = spans[0].size();
        for (int i = 1; i < spans.length; i++) {
            size += spans[i].size();
        }
        return size;
    }

    protected static int maxSlop(final Span[] spans) {
        int maxSlop = spans[0].maxSlop();
        for (int i = 1; i < spans.length; i++) {
            maxSlop = Math.max(maxSlop, spans[i].maxSlop());
        }
        return maxSlop;
    }

    protected static void toString(final StringBuilder buffer, final Span[] spans) {
        if (spans.length > 0) {
            buffer.append(spans[0]);
            for (int i = 1; i < spans.length; i++) {
                buffer.append(", ").append(spans[i]);
            }
        }
    }

    protected static SpanEnum[] setLength(final SpanEnum[] value, final int newLength) {
        // Returns the same array when no resize is needed, so callers must not rely on getting a
        // copy.
        if (value.length == newLength) {
            return value;
        }
        return Arrays.copyOf(value, newLength);
    }

    public static Span[] toArray() {
        return EMPTY_ARRAY;
    }

    public static Span[] toArray(final Span... spans) {
        // Returns the varargs array itself, not a copy.
        return spans;
    }

    public static<T extends Span> Span[] toArray(final List<T> spans) {
        return spans.toArray(EMPTY_ARRAY);
    }

    @Override
    public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
        boost = in.readFloat();
    }

    @Override
    public void writeExternal(final ObjectOutput out) throws IOException {
        out.writeFloat(boost);
    }

    protected static BytesRef readBytesRef(final ObjectInput in) throws IOException {
        final int length = in.readInt();
        // A negative length encodes null, matching the -1 written by writeBytesRef.
        if (length < 0) {
            return null;
        } else if (length == 0) {
            // Zero length gives an empty BytesRef rather than null.
            return new BytesRef();
        }
        final byte[] data = new byte[length];
        in.readFully(data);
        return new BytesRef(data);
    }

    protected static void writeBytesRef(final ObjectOutput out, final BytesRef value) throws IOException {
        if (value != null) {
            out.writeInt(value.length);
            // Writes only the referenced slice, honouring the offset, so readers get exactly
            // length bytes.
            out.write(value.bytes, value.offset, value.length);
        } else {
            out.writeInt(-1);
        }
    }

    protected static Term readTerm(final ObjectInput in) throws IOException {
        final String field = in.readUTF();
        final BytesRef text = readBytesRef(in);
        return new Term(field, text);
    }

    protected static void writeTerm(final ObjectOutput out, final Term term) throws IOException {
        out.writeUTF(term.field());
        writeBytesRef(out, term.bytes());
    }

    protected static Span[] rewrite(final IndexReader reader, final Span[] spans) throws IOException {
        // The array is copied lazily on the first changed child, so an unchanged set returns the
        // original array.
        Span[] rewrite = null;
        for (int i=0; i<spans.length; i++) {
            final Span r = spans[i].rewrite(reader);
            if (r != spans[i]) {
                if (rewrite == null) {
                    rewrite = Arrays.copyOf(spans, spans.length);
                }
                rewrite[i] = r;
            }
        }
        return (rewrite != null) ? rewrite : spans;
    }

    /**
     * The boost value of the span.
     */
    protected float boost;

}
