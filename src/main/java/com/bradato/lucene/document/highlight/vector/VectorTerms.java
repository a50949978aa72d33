/*
 * Serves as an in-memory Lucene Terms view of a single document, mapping term bytes to VectorTerm
 * postings that callers fill through get. iterator sorts the keys once and passes them, with the
 * map, to an enum that walks them in byte order. Each term's postings come from
 * VectorTermPositions, which reports document 0 only, and every statistic assumes one document.
 */
package com.bradato.lucene.document.highlight.vector;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.lucene.index.PostingsEnum;
import org.apache.lucene.index.Terms;
import org.apache.lucene.index.TermsEnum;
import org.apache.lucene.util.Bits;
import org.apache.lucene.util.BytesRef;

/**
 * The terms for a given document.
 */
public final class VectorTerms extends Terms {

  /**
   * Keys are deep copies made in get, so callers may reuse the BytesRef they look up with.
   */
  private final Map<BytesRef, VectorTerm> terms        = new HashMap<>();

  /**
   * Sorted keys built by the first iterator call and reused by later calls; terms added afterwards
   * are not in it.
   */
  private       BytesRef[]                sorted       = null;

  @Override
  public TermsEnum iterator() {
    if (sorted == null) {
      sorted = terms.keySet().toArray(new BytesRef[terms.size()]);
      Arrays.sort(sorted);
    }
    return new VectorTermsEnum(sorted, terms);
  }

  @Override
  public long getSumTotalTermFreq() {
    // -1 marks this statistic as not available.
    return -1;
  }

  @Override
  public long getSumDocFreq() {
    // With one document, each term's document frequency is 1, so the sum equals the term count.
    return terms.size();
  }

  @Override
  public int getDocCount() {
    return 1;
  }

  @Override
  public boolean hasFreqs() {
    return true;
  }

  @Override
  public boolean hasOffsets() {
    return true;
  }

  @Override
  public boolean hasPositions() {
    return true;
  }

  @Override
  public boolean hasPayloads() {
    return false;
  }

  @Override
  public long size() {
    return terms.size();
  }

  /**
   * Returns the existing postings or creates empty ones; the key is deep-copied because the
   * caller's BytesRef may be a reused buffer.
   */
  public VectorTerm get(BytesRef text) throws IOException {
    VectorTerm term = terms.get(text);
    if (term == null) {
      term = new VectorTerm();
      terms.put(BytesRef.deepCopyOf(text), term);
      return term;
    }
    else {
      return term;
    }
  }

  private static class VectorTermsEnum extends TermsEnum {

    private BytesRef[]              terms;
    /**
     * -1 means before the first term; next increments before reading.
     */
    private int                     index = -1;
    private Map<BytesRef, VectorTerm> values;

    public VectorTermsEnum(BytesRef[] terms, Map<BytesRef, VectorTerm> values) {
      this.terms = terms;
      this.values = values;
    }

    @Override
    public SeekStatus seekCeil(BytesRef text) throws IOException {
      // Returns FOUND at once if the current term equals the target; restarts from -1 if the
      // target sorts before the current term or the enum is past the end. Otherwise it scans on
      // from the current term. Example with [a, c] seeking b: a is skipped, c is greater, so
      // NOT_FOUND with c current.
      if (index < terms.length) {
        if (index != -1) {
          int cmp = text.compareTo(terms[index]);
          if (cmp < 0) {
            index = -1;
          }
          else if (cmp == 0) {
            return SeekStatus.FOUND;
          }
        }
      }
      else {
        index = -1;
      }

      while (next() != null) {
        int cmp = text.compareTo(terms[index]);
        if (cmp < 0) {
          return SeekStatus.NOT_FOUND;
        }
        else if (cmp == 0) {
          return SeekStatus.FOUND;
        }
      }
      // Every remaining term sorts before the target; index now equals terms.length.
      return SeekStatus.END;
    }

    /**
     * Postings of the current term, read through the shared map.
     */
    private VectorTerm data() {
      return values.get(terms[index]);
    }

    @Override
    public void seekExact(long ord) {
      // An ord is an index into the sorted array.
      index = (int) ord;
    }

    @Override
    public BytesRef next() throws IOException {
      index++;
      return index < terms.length ? terms[index] : null;
    }

    @Override
    public BytesRef term() {
      return terms[index];
    }

    @Override
    public long ord() {
      return index;
    }

    @Override
    public int docFreq() {
      return 1;
    }

    @Override
    public long totalTermFreq() {
      return data().length;
    }

    @Override
    public PostingsEnum postings(Bits liveDocs, PostingsEnum reuse, int flags) {
      // Null when document 0 is marked deleted; otherwise a passed VectorTermPositions is reset
      // and reused rather than allocating a new one.
      if (liveDocs != null && !liveDocs.get(0)) {
        return null;
      }
      else if (reuse instanceof VectorTermPositions) {
        return ((VectorTermPositions) reuse).reset(data());
      }
      else {
        return new VectorTermPositions().reset(data());
      }
    }

  }

}
