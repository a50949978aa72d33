package com.bradato.lucene.search.spans;

import com.bradato.lucene.codecs.FilterTermsEnum;
import com.bradato.lucene.document.highlight.vector.SpanHighlighter;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Arrays;
import java.util.Comparator;
import java.util.PriorityQueue;

import org.apache.lucene.index.Term;
import org.apache.lucene.index.Terms;
import org.apache.lucene.index.TermsEnum;
import org.apache.lucene.search.BoostAttribute;
import org.apache.lucene.search.FuzzyTermsEnum;
import org.apache.lucene.util.AttributeSource;
import org.apache.lucene.util.BytesRef;
import org.apache.lucene.util.automaton.LevenshteinAutomata;

/**
 * Matches the terms within an edit distance of a term, keeping per segment only the maxTerms
 * most similar ones. Each term carries its similarity as its boost.
 */
public final class FuzzyTermSpan extends MultiTermSpan {
  private BytesRef term;
  private int maxEdits;
  private int prefixLength;

  /**
   * For externalization.
   */
  public FuzzyTermSpan() {
  }

  /**
   * @param field the searched field
   * @param term the term to match approximately
   * @param maxEdits the largest edit distance, at most 2
   * @param prefixLength the number of leading characters that must match exactly
   * @param maxTerms the most terms to expand to; negative for no limit
   */
  public FuzzyTermSpan(final String field, final BytesRef term, final int maxEdits, final int prefixLength, final int maxTerms, final float boost) {
    // terms() already keeps at most maxTerms per segment, so phrase expansion needs no limit of
    // its own.
    super(field, maxTerms, Integer.MAX_VALUE, boost);
    // Copied so that later changes to the caller's bytes cannot alter the term.
    this.term = BytesRef.deepCopyOf(term);
    this.maxEdits = maxEdits;
    this.prefixLength = prefixLength;
  }

  @Override
  public TermsEnum terms(final Terms terms) throws IOException {
    // true counts a transposition as one edit; highlighting below passes the same setting so both
    // match the same terms.
    final FuzzyTermsEnum fuzzy = new FuzzyTermsEnum(terms, new AttributeSource(), new Term(field, term), maxEdits, prefixLength, true);
    // The enum sets this attribute to the similarity of the current term, so it is read after each
    // next.
    final BoostAttribute similarity = fuzzy.attributes().addAttribute(BoostAttribute.class);
    final int limit = getMaxTerms();

    // The least similar kept term sits at the head, so it is the one replaced by a better term.
    final PriorityQueue<ScoredTerm> queue = new PriorityQueue<ScoredTerm>(16, new Comparator<ScoredTerm>() {
      @Override
      public int compare(final ScoredTerm a, final ScoredTerm b) {
        // Ascending boost puts the least similar kept term at the head; among equal boosts the
        // later term in term order sits nearer the head.
        final int c = Float.compare(a.boost, b.boost);
        return c != 0 ? c : b.term.compareTo(a.term);
      }
    });
    for (BytesRef t = fuzzy.next(); t != null; t = fuzzy.next()) {
      final float boost = similarity.getBoost();
      // For example, with limit 2 and boosts 0.9, 0.5, 0.7, the first two are kept and 0.7 then
      // replaces 0.5, leaving 0.7 and 0.9.
      if (queue.size() < limit) {
        // Copied because the enum may reuse the BytesRef it returns from next.
        queue.add(new ScoredTerm(BytesRef.deepCopyOf(t), boost));
      } else if (limit > 0 && boost > queue.peek().boost) {
        queue.poll();
        queue.add(new ScoredTerm(BytesRef.deepCopyOf(t), boost));
      }
    }

    final ScoredTerm[] top = queue.toArray(new ScoredTerm[queue.size()]);
    // Sorted so the kept terms are visited in ascending term order, as a TermsEnum must be.
    Arrays.sort(top, new Comparator<ScoredTerm>() {
      @Override
      public int compare(final ScoredTerm a, final ScoredTerm b) {
        return a.term.compareTo(b.term);
      }
    });
    // A fresh iterator over the same terms, since the fuzzy enum is now consumed.
    return new ScoredTermsEnum(terms.iterator(), top);
  }

  @Override
  public void extractTerms(final SpanHighlighter highlighter) {
    final String text = term.utf8ToString();
    // The prefix is clamped so a term shorter than prefixLength is taken whole as the exact part.
    final int prefix = Math.min(prefixLength, text.length());
    highlighter.addTerm(new LevenshteinAutomata(text.substring(prefix), true).toAutomaton(maxEdits, text.substring(0, prefix)));
  }

  @Override
  public int hashCode() {
    return super.hashCode() ^ term.hashCode() ^ (31 * maxEdits + prefixLength);
  }

  @Override
  public boolean equals(final Object other) {
    if (other instanceof FuzzyTermSpan && super.equals(other)) {
      final FuzzyTermSpan o = (FuzzyTermSpan) other;
      return term.equals(o.term) && maxEdits == o.maxEdits && prefixLength == o.prefixLength && boost == o.boost;
    }
    return false;
  }

  @Override
  public String toString() {
    // Omits the field and prefixLength, e.g. "foo~2".
    return term.utf8ToString() + "~" + maxEdits;
  }

  @Override
  public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
    // Reads in the order writeExternal writes: the superclass fields, term, maxEdits,
    // prefixLength.
    super.readExternal(in);
    term = readBytesRef(in);
    maxEdits = in.readInt();
    prefixLength = in.readInt();
  }

  @Override
  public void writeExternal(final ObjectOutput out) throws IOException {
    super.writeExternal(out);
    // Must stay in step with readExternal.
    writeBytesRef(out, term);
    out.writeInt(maxEdits);
    out.writeInt(prefixLength);
  }

  private static final class ScoredTerm {
    final BytesRef term;
    final float boost;

    ScoredTerm(final BytesRef term, final float boost) {
      this.term = term;
      this.boost = boost;
    }
  }

  /**
   * Visits the kept terms in term order, setting each term's similarity as its boost.
   */
  private static final class ScoredTermsEnum extends FilterTermsEnum {
    private final ScoredTerm[] terms;
    private final BoostAttribute boost;
    /**
     * -1 before the first call to next.
     */
    private int index = -1;

    ScoredTermsEnum(final TermsEnum iter, final ScoredTerm[] terms) {
      super(iter);
      this.terms = terms;
      this.boost = attributes().addAttribute(BoostAttribute.class);
    }

    @Override
    public BytesRef next() throws IOException {
      // index only grows, so once past the end every later call returns null.
      while (++index < terms.length) {
        // A kept term the iterator cannot find is skipped.
        if (iter.seekExact(terms[index].term)) {
          boost.setBoost(terms[index].boost);
          // The boost is set before returning, and the wrapped iterator stands on the returned
          // term.
          return iter.term();
        }
      }
      return null;
    }
  }
}
