package com.bradato.lucene.search.query;

import com.bradato.lucene.search.QueryFlags;

import java.io.IOException;
import java.util.Set;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.search.IndexSearcher;

/**
 * A query that refines the matches of a wrapped search query. By default every call is passed
 * to the search query; subclasses wrap the weight it creates.
 */
public abstract class RefineQuery extends BradatoQuery {
  /**
   * hashCode and equals depend on the search query, so changing it changes both.
   */
  private BradatoQuery search;

  protected RefineQuery(final BradatoQuery search) {
    this.search = search;
  }

  public BradatoQuery getSearchQuery() {
    return search;
  }

  public void setSearchQuery(final BradatoQuery value) {
    this.search = value;
  }

  @Override
  public void traverse(final Set<QueryFlags> flags, final Set<String> tables) {
    search.traverse(flags, tables);
  }

  /**
   * Rewrites the search query; a changed search query gives a clone holding the rewrite, so
   * repeated rewriting stops at a fixed point by identity.
   */
  @Override
  public BradatoQuery rewrite(final IndexReader reader) throws IOException {
    // The search query must not be null; rewrite, hashCode, equals and toString all dereference
    // it.
    final BradatoQuery rewrite = search.rewrite(reader);
    if (rewrite != search) {
      // The clone takes the rewrite while this query is left unchanged.
      final RefineQuery clone = (RefineQuery) clone();
      clone.search = rewrite;
      return clone;
    }
    return this;
  }

  /**
   * Returns the weight of the search query.
   */
  @Override
  public BradatoWeight createWeight(final IndexSearcher searcher, final int flags) throws IOException {
    // Subclasses call this to get the weight they wrap.
    return search.createWeight(searcher, flags);
  }

  @Override
  public String toString(final String defaultField) {
    // Subclasses add their own wrapper around this text.
    return search.toString(defaultField);
  }

  @Override
  public int hashCode() {
    return super.hashCode() ^ search.hashCode();
  }

  @Override
  public boolean equals(final Object other) {
    // Query.equals compares the class and the boost.
    return super.equals(other) && search.equals(((RefineQuery) other).search);
  }
}
