/*
 * Holds a list of multiterm span patterns as a query that matches any of them. On rewrite, each
 * pattern may turn itself into a query; those that do are combined in a DisjunctionQuery together
 * with a MultiTermQuery of the remaining patterns, and if none rewrite, the query is returned
 * unchanged. Patterns left unrewritten are evaluated per segment by expanding each against the
 * segment's terms and OR-ing every term's postings into one bit set. That bit set is then scored
 * with a constant value. Term extraction, traversal and weight resolution do nothing, and an
 * expansion past a pattern's term limit raises an error.
 */
package com.bradato.lucene.search.spans;

import com.bradato.lucene.search.BradatoSearcher;
import com.bradato.lucene.search.QueryFlags;
import com.bradato.lucene.search.bool.BooleanScoreMode;
import com.bradato.lucene.search.bool.DisjunctionQuery;
import com.bradato.lucene.search.query.BradatoQuery;
import com.bradato.lucene.search.query.BradatoWeight;
import com.bradato.lucene.search.query.BitSetScorer;
import com.bradato.lucene.search.query.ConstantWeight;
import com.bradato.lucene.search.query.QueryExplain;
import com.bradato.sdk.BradatoIOException;
import com.bradato.sdk.error.SearchEngineError;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.index.PostingsEnum;
import org.apache.lucene.index.Terms;
import org.apache.lucene.index.TermsEnum;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Scorer;
import org.apache.lucene.util.Bits;
import org.apache.lucene.util.BytesRef;
import org.apache.lucene.util.FixedBitSet;
import org.apache.lucene.util.ToStringUtils;

/**
 * Matches documents that have any of a set of multiterm span clauses.
 */
public final class MultiTermQuery extends BradatoQuery {

  private final List<MultiTermSpan> spans;
  
  public MultiTermQuery() {
    this.spans = new ArrayList<>();
  }

  /**
   * The given list is used directly, so later add calls modify it.
   */
  public MultiTermQuery(List<MultiTermSpan> spans) {
    this.spans = spans;
  }

  /**
   * A single span pattern is valid
   * 
   * @param span
   */
  public MultiTermQuery(MultiTermSpan span) {
    this.spans = new ArrayList<>();
    this.spans.add(span);

    // The query takes over the single pattern's boost.
    setBoost(span.boost);
  }

  /**
   * Appends the other query's patterns; its boost is not carried over.
   */
  public void add(MultiTermQuery query) {
    this.spans.addAll(query.spans);
  }

  @Override
  public void extractTerms(ScoreTermCollector collector) throws IOException {
    // No terms are extracted
  }

  @Override
  public final void traverse(Set<QueryFlags> flags, Set<String> tables) {
    // Do nothing
  }

  @Override
  public BradatoQuery rewrite(IndexReader reader) throws IOException {
    List<BradatoQuery> rewrites = null;
    List<MultiTermSpan> newspans = null;

    for (MultiTermSpan span : this.spans) {
      final BradatoQuery rewrite = span.toQuery(reader);
      if (rewrite != null) {
        if (rewrites == null) {
          rewrites = new ArrayList<>(this.spans.size());
        }
        // Each rewritten query receives this query's boost, not the pattern's own.
        rewrite.setBoost(getBoost());
        rewrites.add(rewrite);
      } else {
        if (newspans == null) {
          newspans = new ArrayList<>(this.spans.size());
        }
        newspans.add(span);
      }
    }

    if (rewrites != null) {
      if (newspans != null) {
        final MultiTermQuery rest = new MultiTermQuery(newspans);
        rest.setBoost(getBoost());
        rewrites.add(rest);
      }
      // For example, with three patterns of which two rewrite, the result is a disjunction of
      // those two queries plus a MultiTermQuery holding the third.
      return DisjunctionQuery.valueOf(rewrites, BooleanScoreMode.DEFAULT);
    } else {
      return this;
    }
  }

  @Override
  public BradatoWeight createWeight(IndexSearcher searcher, int flags) throws IOException {
    return new MultiTermWeight();
  }

  private void append(final StringBuilder buffer, final MultiTermSpan span, String defaultField) {
    // The field prefix is omitted only when it equals the default field.
    if (!span.getField().equals(defaultField)) {
      buffer.append(span.getField()).append(':');
    }
    buffer.append(span);
  }

  @Override
  public String toString(final String defaultField) {
    final StringBuilder buffer = new StringBuilder();
    // A single pattern prints bare; several print as OR(a, b, ...), followed by any boost.
    if (this.spans.size() == 1) {
      append(buffer, this.spans.get(0), defaultField);
    } else {
      String prefix = "OR(";
      for (final MultiTermSpan span : this.spans) {
        buffer.append(prefix);
        append(buffer, span, defaultField);
        prefix = ", ";
      }
      buffer.append(")");
    }
    buffer.append(ToStringUtils.boost(getBoost()));
    return buffer.toString();
  }

  @Override
  public int hashCode() {
    // Hashes only the patterns, which stays consistent with equals, since equals also requires
    // equal patterns.
    return this.spans.hashCode();
  }

  @Override
  public boolean equals(Object other) {
    if (other instanceof MultiTermQuery && super.equals(other)) {
      final MultiTermQuery o = (MultiTermQuery) other;
      return this.spans.equals(o.spans);
    } else {
      return false;
    }
  }

  private final class MultiTermWeight extends ConstantWeight {

    public MultiTermWeight() {
      super(MultiTermQuery.this, MultiTermQuery.this.getBoost());
    }

    @Override
    public QueryExplain explain() {
      return null;
    }

    @Override
    public void resolve(BradatoSearcher searcher) {
      // Do nothing
    }

    @Override
    public Scorer scorer(final LeafReaderContext segment, Bits acceptDocs) throws IOException {
      // A MatchNoBits filter short-circuits to no scorer at all.
      if (acceptDocs instanceof Bits.MatchNoBits) {
        return null; // w/o doing nuthin'
      }

      // Remains null when no pattern yields a terms enum in this segment, and that null is what
      // gets passed to BitSetScorer.valueOf.
      FixedBitSet bits = null;

      for (MultiTermSpan span : spans) {
        final int maxTerms = span.getMaxTerms();
        final Terms terms = segment.reader().terms(span.getField());
        if (terms == null) {
          continue;
        }
        PostingsEnum docs = null;
        final TermsEnum iter = span.terms(terms);
        if (iter == null) {
          continue;
        }
        if (bits == null) {
          bits = new FixedBitSet(segment.reader().maxDoc());
        }
        int termCount = 0;
        BytesRef term = iter.next();
        while (term != null) {
          // The count is checked before postings are read, so a pattern with maxTerms 100 throws
          // on its 101st term and the whole scorer call fails.
          if (++termCount > maxTerms) {
            throw new BradatoIOException(SearchEngineError.QUERY_LIMIT_EXCEEDED,
                "%s expansion exceeds limit of %d terms", span.toString(), maxTerms);
          }
          // One postings enum is reused across all terms of a pattern; flags 0 requests documents
          // only.
          docs = iter.postings(acceptDocs, docs, 0);
          // Documents are OR'ed in, so a document matched by several terms or patterns is set only
          // once.
          bits.or(docs);
          term = iter.next();
        }
      }

      // Every matching document scores the same constant weight value.
      return BitSetScorer.valueOf(bits, null, getValue());
    }

    @Override
    public String toString() {
      return "weight(" + getQuery() + ")";
    }
  }
}
