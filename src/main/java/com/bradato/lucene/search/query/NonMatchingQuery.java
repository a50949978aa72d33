/*
 * A query that never matches, held as two shared instances: a plain one and a not-indexed marker.
 * The flag changes only equality, hashing and the printed form. Every weight it creates reports no
 * scorer for any segment, an explanation of no match for any document, and 0 for normalization, so
 * a search that contains it finds nothing through it.
 */
package com.bradato.lucene.search.query;

import com.bradato.lucene.search.BradatoSearcher;
import com.bradato.lucene.search.QueryFlags;

import java.io.IOException;
import java.util.Set;

import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.search.Explanation;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Scorer;
import org.apache.lucene.util.Bits;

/**
 * Query that matches no document. The not-indexed form marks a clause on a field that is not
 * indexed, which boolean builders drop instead of letting it empty a whole conjunction.
 */
public final class NonMatchingQuery extends BradatoQuery {
  private static final NonMatchingQuery INSTANCE = new NonMatchingQuery(false);
  private static final NonMatchingQuery NOT_INDEXED = new NonMatchingQuery(true);

  private final boolean notIndexed;

  /**
   * Private, so these two instances are the only ones; callers tell them apart with isNotIndexed
   * or equals.
   */
  private NonMatchingQuery(final boolean notIndexed) {
    this.notIndexed = notIndexed;
  }

  public static NonMatchingQuery getInstance() {
    return INSTANCE;
  }

  public static NonMatchingQuery getNotIndexed() {
    return NOT_INDEXED;
  }

  public boolean isNotIndexed() {
    return notIndexed;
  }

  @Override
  public boolean isMatchNone() {
    // True for both forms, because neither can match a document.
    return true;
  }

  /**
   * Adds no flags or tables, since the query reads no field.
   */
  @Override
  public void traverse(final Set<QueryFlags> flags, final Set<String> tables) {
  }

  /**
   * Contributes no terms to scoring or highlighting.
   */
  @Override
  public void extractTerms(final ScoreTermCollector collector) throws IOException {
  }

  @Override
  public BradatoWeight createWeight(final IndexSearcher searcher, final int flags) throws IOException {
    return new NonMatchingWeight();
  }

  @Override
  public int hashCode() {
    // The hash depends only on the flag, just as equals does, so equal queries hash alike whatever
    // their boost.
    return notIndexed ? 1 : 0;
  }

  @Override
  public boolean equals(final Object other) {
    // The boost plays no part: no document matches whatever it is.
    return other instanceof NonMatchingQuery && ((NonMatchingQuery) other).notIndexed == notIndexed;
  }

  @Override
  public String toString(final String defaultField) {
    return notIndexed ? "NOTINDEXED" : "NOMATCH";
  }

  private final class NonMatchingWeight extends BradatoWeight {

    NonMatchingWeight() {
      super(NonMatchingQuery.this);
    }

    @Override
    public QueryExplain explain() {
      // Returns null, which QueryExplain.add and its list printing both leave out.
      return null;
    }

    @Override
    public void resolve(final BradatoSearcher searcher) {
    }

    @Override
    public float getValueForNormalization() {
      // 0 adds nothing to the query norm of an enclosing query.
      return 0f;
    }

    @Override
    public void normalize(final float norm, final float topLevelBoost) {
    }

    @Override
    public Scorer scorer(final LeafReaderContext context, final Bits acceptDocs) {
      // A null scorer tells Lucene that this segment has no matching documents, so none are
      // iterated.
      return null;
    }

    @Override
    public Explanation explain(final LeafReaderContext context, final Bits acceptDocs, final int doc) {
      return explainNoMatch(doc);
    }
  }
}
