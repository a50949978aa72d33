/*
 * Pairs a search query with an array of join clauses, each naming a table and carrying its own
 * query. Term extraction, traversal and rewriting handle the search query first and then each
 * clause in array order. Rewriting builds a copy only when something changes, and the copy's
 * clauses array is separate, so replacing entries in it leaves this instance untouched.
 * createWeight rejects reserved clause aliases before it hands the query to GenericWeight.
 */
package com.bradato.lucene.search.join;

import com.bradato.lucene.search.BradatoSearcher;
import com.bradato.lucene.search.QueryFlags;
import com.bradato.lucene.search.query.BradatoQuery;
import com.bradato.lucene.search.query.BradatoWeight;
import com.bradato.lucene.search.query.RefineQuery;
import com.bradato.sdk.BradatoIOException;
import com.bradato.sdk.error.SearchEngineError;
import com.bradato.sdk.search.query.JoinQuery;

import java.io.IOException;
import java.util.Arrays;
import java.util.Set;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.search.IndexSearcher;

/**
 * Join query.
 */
public class RelationalQuery extends RefineQuery {
  
  /**
   * Read from the "minimum" parameter, defaulting to 0; this file only exposes it through
   * getMinimumClausesMustMatch and compares it in equals.
   */
  protected final int minimum;
  protected final boolean scoreExplain;
  /**
   * Not final because clone swaps in a copied array, which rewrite then edits in place.
   */
  private ClauseQuery[] clauses;

  /**
   * Create a new join query.
   * @param source The source join query.
   * @param query The search query.
   * @param clauses The join clauses.
   */
  public RelationalQuery(JoinQuery source, BradatoQuery query, ClauseQuery[] clauses) {
    super(query);
    // Both parameters fall back to the same defaults (true and 0) that the source-less constructor
    // uses.
    this.scoreExplain = source.getParameter("score.explain", true);
    this.minimum = source.getParameter("minimum", 0);
    this.clauses = clauses;
  }
  
  public RelationalQuery(BradatoQuery query, ClauseQuery[] clauses) {
    super(query);
    this.scoreExplain = true;
    this.minimum = 0;
    this.clauses = clauses;
  }

  @Override
  public void extractTerms(BradatoQuery.ScoreTermCollector collector) throws IOException {
    // A zero boost on the join skips every term, including the search query's; a zero boost on one
    // clause skips only that clause.
    if (getBoost() != 0f) {
      this.getSearchQuery().extractTerms(collector);
      for (ClauseQuery clause : clauses) {
        if (clause.getBoost() != 0f) {
          clause.getQuery().extractTerms(collector);
        }
      }
    }        
  }
  
  @Override
  public void traverse(Set<QueryFlags> flags, Set<String> tables) {
    super.traverse(flags, tables);
    for (ClauseQuery clause : clauses) {
      // Each clause alias is added to the tables set, and MULTI_SEGMENT is added afterwards in
      // every case.
      tables.add(clause.name);
      clause.getQuery().traverse(flags, tables);
    }
    flags.add(QueryFlags.MULTI_SEGMENT);
  }
  
  public int getMinimumClausesMustMatch() {
    return minimum;
  }
  
  public ClauseQuery[] getClauses() {
    return clauses;
  }

  @Override
  public BradatoQuery rewrite(IndexReader reader) throws IOException {
    BradatoQuery query = this.getSearchQuery();
    
    RelationalQuery clone = null;
    
    BradatoQuery rewrite = query.rewrite(reader);
    // With no clauses the join wrapper is dropped and the rewritten search query is returned, even
    // when rewriting left it unchanged.
    if (clauses.length == 0) {
      return rewrite;
    }
    
    // The copy is made lazily, so when neither the search query nor any clause changes, this
    // instance itself is returned.
    if (rewrite != query) {
      clone = clone();
      clone.setSearchQuery(rewrite);
    }
    
    for (int i = 0; i < clauses.length; i++) {
      ClauseQuery clause = clauses[i];
      
      ClauseQuery clauseRewrite = clause.rewrite(reader);
      if (clause != clauseRewrite) {
        if (clone == null) {
          clone = clone();
          // When only a clause changed, the copy still needs its own search query object, so it
          // gets a clone of the unrewritten one.
          clone.setSearchQuery(query.clone());
        }
        // Writes into the copy's array, which clone made separate, so this.clauses keeps the
        // original clause.
        clone.clauses[i] = clauseRewrite;
      }
    }
    
    return clone == null ? this : clone;
  }
  
  @Override
  public BradatoWeight createWeight(IndexSearcher searcher, int flags) throws IOException {
    for (ClauseQuery clause : clauses) {
      // The reserved aliases are only checked here, at weight creation; construction and rewrite
      // accept them.
      if (".root".equals(clause.name) || "*".equals(clause.name)) {
        throw new BradatoIOException(SearchEngineError.EQUIJOIN_ERROR, "Clause alias '%s' is reserved and cannot be explicitly specified.", clause.name);
      }
    }
    return new GenericWeight(BradatoSearcher.valueOf(searcher), this, flags);
  }
  
  @Override
  public String toString(String defaultField) {
    StringBuilder buffer = new StringBuilder();
    // For two clauses the output reads JOIN(query, clause1, clause2).
    buffer.append("JOIN(").append(super.toString(defaultField));
    for (ClauseQuery clause : this.clauses) {
      buffer.append(", ");
      clause.toString(buffer, defaultField);
    }
    buffer.append(')');
    return buffer.toString();
  }
  
  @Override
  public int hashCode() {
    // minimum and scoreExplain are left out of the hash; equal objects still hash equally because
    // equals checks them in addition.
    return super.hashCode() ^ Arrays.hashCode(clauses);
  }
  
  @Override
  public boolean equals(Object o) {
    if ((o instanceof RelationalQuery) && super.equals(o)) {
      RelationalQuery other = (RelationalQuery) o;
      return minimum == other.minimum &&
          Arrays.equals(clauses, other.clauses) &&
          scoreExplain == other.scoreExplain;
    } else {
      return false;
    }
  }

  @Override
  public RelationalQuery clone() {
    RelationalQuery clone = (RelationalQuery) super.clone();
    // Only the array is copied; the ClauseQuery elements are shared until rewrite replaces an
    // entry.
    clone.clauses = Arrays.copyOf(this.clauses, this.clauses.length);
    return clone; 
  }
  
}
