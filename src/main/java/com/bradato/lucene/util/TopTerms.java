package com.bradato.lucene.util;

import java.io.IOException;

import org.apache.lucene.index.PostingsEnum;
import org.apache.lucene.index.Terms;
import org.apache.lucene.index.TermsEnum;
import org.apache.lucene.util.Bits;
import org.apache.lucene.util.BytesRef;
import org.apache.lucene.util.BytesRefBuilder;

/**
 * {@link Terms} implementation that intersects another stream with
 * a list of sorted terms.
 * 
 * 
 */
public final class TopTerms extends Terms {

  private final Terms base;
  private final Entry[] terms;

  public TopTerms(final Terms base, final Entry[] terms) throws IOException {
    this.base = base;
    this.terms = terms;
  }

  @Override
  public TermsEnum iterator() throws IOException {
    return new TopTermsEnum().reset(base, terms);
  }

  @Override
  public long size() throws IOException {
    // Counts listed entries, including ones that the base terms may not contain.
    return terms.length;
  }

  @Override
  public long getSumTotalTermFreq() {
    // -1 tells Lucene these statistics are unavailable.
    return -1;
  }

  @Override
  public long getSumDocFreq() throws IOException {
    return -1;
  }

  @Override
  public int getDocCount() throws IOException {
    return -1;
  }

  @Override
  public boolean hasFreqs() {
    return base.hasFreqs();
  }

  @Override
  public boolean hasOffsets() {
    return base.hasOffsets();
  }

  @Override
  public boolean hasPositions() {
    return base.hasPositions();
  }

  @Override
  public boolean hasPayloads() {
    return base.hasPayloads();
  }

  /**
   * Term with their frequency.
   * 
   * 
   */
  @com.bradato.util.SuppressWarnings("EQ_COMPARETO_USE_OBJECT_EQUALS")
  public static final class Entry implements Comparable<Entry> {

    private final BytesRefBuilder buffer = new BytesRefBuilder();
    /**
     * Holds the builder's current BytesRef; reset copies into the builder, so this stays valid
     * only while the builder keeps that array.
     */
    private final BytesRef term = buffer.get();
    private int freq;

    /**
     * Initializes the contents of an entry.
     * 
     * @param term The term to copy.
     * @param freq The term frequency.
     */
    public void reset(final BytesRef term, final int freq) {
      this.buffer.copyBytes(term);
      this.freq = freq;
    }

    /**
     * The score for that entry.
     * 
     * @return The term frequency.
     */
    public int score() {
      return freq;
    }

    @Override
    public int compareTo(final Entry o) {
      // Orders by term bytes only; two entries with equal terms but different frequencies compare
      // as equal.
      return term.compareTo(o.term);
    }
  }

  /**
   * TermsEnum implementation that intersects a sorted list of terms with
   * another {@link TermsEnum}.
   * 
   * 
   */
  private static final class TopTermsEnum extends TermsEnum {

    private TermsEnum iter = null;
    private Entry[] terms;
    private int termId = -1;

    /**
     * Initializes the state of the enumeration.
     * 
     * @param base The terms to intersect with.
     * @param newTerms The sorted entries.
     * @return The object itself.
     * @throws IOException
     */
    public TopTermsEnum reset(final Terms base, final Entry[] newTerms) throws IOException {
      iter = base.iterator();
      terms = newTerms;
      termId = -1;
      return this;
    }

    @Override
    public BytesRef next() throws IOException {
      ++termId;
      // Skips entries the base terms do not contain, so next only yields terms present in both.
      while (termId < terms.length) {
        final BytesRef term = terms[termId].term;
        if (iter.seekExact(term)) {
          return term;
        }
        ++termId;
      }
      return null;
    }

    @Override
    public SeekStatus seekCeil(final BytesRef text) throws IOException {
      // Scans linearly from the start on every call, so the entries must be sorted for the first
      // match to be the ceiling.
      for (int i = 0; i < terms.length; ++i) {
        final int cmp = terms[i].term.compareTo(text);

        if (cmp == 0) {
          // Equality
          termId = i;
          if (iter.seekExact(terms[termId].term)) {
            return SeekStatus.FOUND;
          }
        } else if (cmp > 0) {
          // Greater operator
          termId = i;
          // A greater term missing from the base is skipped and the scan continues.
          if (iter.seekExact(terms[termId].term)) {
            return SeekStatus.NOT_FOUND;
          }
        }
      }
      return SeekStatus.END;
    }

    @Override
    public void seekExact(final long ord) throws IOException {
      // The ordinal is the entry index, not a base ordinal; seekExact here ignores whether the
      // base contains it.
      termId = (int) ord;
      iter.seekExact(terms[termId].term);
    }

    @Override
    public BytesRef term() {
      return terms[termId].term;
    }

    @Override
    public long ord() {
      return termId;
    }

    @Override
    public int docFreq() {
      // Returns the frequency stored with the entry rather than the base's docFreq.
      return terms[termId].freq;
    }

    @Override
    public long totalTermFreq() {
      return -1;
    }

    @Override
    public PostingsEnum postings(final Bits liveDocs, final PostingsEnum reuse, final int flags) throws IOException {
      // Postings come from the base iterator positioned by the last successful seek.
      return iter.postings(liveDocs, reuse, flags);
    }
  }
}
