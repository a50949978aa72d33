package com.bradato.lucene.analysis;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenFilter;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.OffsetAttribute;
import org.apache.lucene.analysis.tokenattributes.PayloadAttribute;
import org.apache.lucene.analysis.tokenattributes.PositionIncrementAttribute;
import org.apache.lucene.index.IndexableField;
import org.apache.lucene.index.IndexableFieldType;
import org.apache.lucene.index.PostingsEnum;
import org.apache.lucene.index.Terms;
import org.apache.lucene.index.TermsAttribute;
import org.apache.lucene.index.TermsEnum;
import org.apache.lucene.util.BytesRef;

/**
 * Turns the {@link Terms} that a stream attaches through {@link TermsAttribute} at its end into
 * ordinary tokens, which Lucene's indexing chain does index (it never reads that attribute).
 * <p>
 * The terms are only known once the input has ended, and their positions lie among those of
 * the input's tokens, so the filter reads the whole input first, then emits its tokens and the
 * attached term positions merged in position order. Positions of the attached terms count from
 * the first position of the value, as for the input's own tokens; payloads are kept, and start
 * offsets are kept from going backwards.
 */
public final class InvertedTermsFilter extends TokenFilter {
  private final TermsAttribute termsAttr;
  private final CharTermAttribute termAttr;
  private final PositionIncrementAttribute posIncAttr;
  private final OffsetAttribute offsetAttr;
  private final PayloadAttribute payloadAttr;

  private final List<Entry> entries = new ArrayList<Entry>();
  private boolean filled = false;
  private int next = 0;
  private State endState = null;
  /**
   * Starts at -1, so a first entry at position 0 gets an increment of 1.
   */
  private int lastPosition = -1;
  private int lastStartOffset = 0;

  private InvertedTermsFilter(final TokenStream input) {
    super(input);
    this.termsAttr = addAttribute(TermsAttribute.class);
    this.termAttr = addAttribute(CharTermAttribute.class);
    this.posIncAttr = addAttribute(PositionIncrementAttribute.class);
    this.offsetAttr = addAttribute(OffsetAttribute.class);
    this.payloadAttr = addAttribute(PayloadAttribute.class);
  }

  /**
   * Wraps a stream that can attach terms; other streams are returned as they are.
   */
  public static TokenStream wrap(final TokenStream stream) {
    // A null stream is returned as null.
    if (stream != null && stream.hasAttribute(TermsAttribute.class)) {
      return new InvertedTermsFilter(stream);
    }
    return stream;
  }

  /**
   * Returns a view of a document whose fields wrap their token streams with this filter.
   */
  public static Iterable<IndexableField> wrap(final Iterable<? extends IndexableField> doc) {
    return new Iterable<IndexableField>() {
      @Override
      public Iterator<IndexableField> iterator() {
        final Iterator<? extends IndexableField> fields = doc.iterator();
        return new Iterator<IndexableField>() {
          @Override
          public boolean hasNext() {
            return fields.hasNext();
          }

          @Override
          public IndexableField next() {
            // Each field is wrapped when it is reached, on every pass over the document.
            return new Field(fields.next());
          }

          @Override
          public void remove() {
            fields.remove();
          }
        };
      }
    };
  }

  @Override
  public void reset() throws IOException {
    super.reset();
    entries.clear();
    // Everything read from the previous value is dropped, so reuse starts from an unread input.
    filled = false;
    next = 0;
    endState = null;
    lastPosition = -1;
    lastStartOffset = 0;
  }

  @Override
  public boolean incrementToken() throws IOException {
    if (!filled) {
      fill();
    }
    if (next < entries.size()) {
      emit(entries.get(next++));
      return true;
    }
    return false;
  }

  /**
   * The input has already ended in fill, and ending it twice would attach its terms twice, so
   * only its end state is restored.
   */
  @Override
  public void end() throws IOException {
    if (!filled) {
      fill();
    }
    restoreState(endState);
  }

  @Override
  public void close() throws IOException {
    // Releases the captured states of unread entries.
    entries.clear();
    super.close();
  }

  private void fill() throws IOException {
    filled = true;
    // Starts at -1, so a first token with increment 1 is at position 0.
    int position = -1;
    while (input.incrementToken()) {
      position += posIncAttr.getPositionIncrement();
      entries.add(new Entry(position, offsetAttr.startOffset(), offsetAttr.endOffset(), captureState()));
    }
    // The terms are only attached when the input ends, so it must end before termsAttr is read.
    input.end();
    // Captured right after the input ends, so end() can restore the final offset and other end
    // values.
    endState = captureState();
    final Terms terms = termsAttr.getTerms();
    if (terms != null) {
      addTerms(terms);
    }
    // Stable, so input tokens at one position and offset keep their order.
    Collections.sort(entries);
  }

  private void addTerms(final Terms terms) throws IOException {
    final TermsEnum iter = terms.iterator();
    PostingsEnum docs = null;
    for (BytesRef term = iter.next(); term != null; term = iter.next()) {
      final String text = term.utf8ToString();
      // The PostingsEnum is reused from term to term.
      docs = iter.postings(null, docs, PostingsEnum.ALL);
      // Only the first document of the terms is read.
      if (docs.nextDoc() != PostingsEnum.NO_MORE_DOCS) {
        final int freq = docs.freq();
        for (int i = 0; i < freq; i++) {
          // Negative positions are raised to 0.
          final int position = Math.max(0, docs.nextPosition());
          final BytesRef payload = docs.getPayload();
          // The payload is copied because the enum may reuse its buffer for the next position.
          entries.add(new Entry(position, docs.startOffset(), docs.endOffset(), text,
              payload != null ? BytesRef.deepCopyOf(payload) : null));
        }
      }
    }
  }

  private void emit(final Entry entry) {
    int start;
    int end;
    if (entry.state != null) {
      // Restoring the captured state brings back every attribute of the input token, including its
      // term and flags.
      restoreState(entry.state);
      start = offsetAttr.startOffset();
      end = offsetAttr.endOffset();
    } else {
      // Clears what the previous token left, such as its type and flags, before setting the
      // attached term.
      clearAttributes();
      termAttr.setEmpty().append(entry.term);
      payloadAttr.setPayload(entry.payload);
      start = entry.startOffset;
      end = entry.endOffset;
    }
    // Tokens at one position get an increment of 0: positions 0, 0, 2 give increments 1, 0, 2.
    posIncAttr.setPositionIncrement(entry.position - lastPosition);
    lastPosition = entry.position;
    // Terms without offsets report -1; like any earlier start, they take the last start.
    start = Math.max(start, lastStartOffset);
    // The end is kept no smaller than the start after the start may have moved forward.
    end = Math.max(end, start);
    offsetAttr.setOffset(start, end);
    lastStartOffset = start;
  }

  private static final class Entry implements Comparable<Entry> {
    final int position;
    final int startOffset;
    final int endOffset;
    final State state;
    final String term;
    final BytesRef payload;

    Entry(final int position, final int startOffset, final int endOffset, final State state) {
      this.position = position;
      this.startOffset = startOffset;
      this.endOffset = endOffset;
      this.state = state;
      this.term = null;
      this.payload = null;
    }

    Entry(final int position, final int startOffset, final int endOffset, final String term, final BytesRef payload) {
      this.position = position;
      this.startOffset = startOffset;
      this.endOffset = endOffset;
      this.state = null;
      this.term = term;
      this.payload = payload;
    }

    @Override
    public int compareTo(final Entry other) {
      // Position first, then start offset; full ties compare equal, so the stable sort leaves
      // attached terms after the input tokens they tie with, as they were added later.
      if (position != other.position) {
        return position < other.position ? -1 : 1;
      }
      return Integer.compare(startOffset, other.startOffset);
    }
  }

  /**
   * A field whose token stream is wrapped with the filter; everything else is delegated.
   */
  private static final class Field implements IndexableField {
    private final IndexableField field;

    Field(final IndexableField field) {
      this.field = field;
    }

    @Override
    public String name() {
      return field.name();
    }

    @Override
    public IndexableFieldType fieldType() {
      return field.fieldType();
    }

    @Override
    public float boost() {
      return field.boost();
    }

    @Override
    public BytesRef binaryValue() {
      return field.binaryValue();
    }

    @Override
    public String stringValue() {
      return field.stringValue();
    }

    @Override
    public Reader readerValue() {
      return field.readerValue();
    }

    @Override
    public Number numericValue() {
      return field.numericValue();
    }

    @Override
    public TokenStream tokenStream(final Analyzer analyzer, final TokenStream reuse) throws IOException {
      // The field may reuse the stream it returned last time, not the filter around it.
      final TokenStream base = reuse instanceof InvertedTermsFilter ? ((InvertedTermsFilter) reuse).input : reuse;
      return InvertedTermsFilter.wrap(field.tokenStream(analyzer, base));
    }
  }
}
