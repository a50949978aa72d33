/*
 * Wraps another where clause so that it matches exactly what the wrapped clause matches, while
 * adding extra scoring queries. The get, and and or methods pass straight through to the wrapped
 * clause. collectBoosts first gathers the wrapped clause's boosts, then appends the optional boost
 * query. When field expressions are given, it also appends a FieldBoost over a ZoneQuery("*") with
 * one RelevancyFeature per field, keyed by that field's alias. traverse visits the wrapped clause
 * and the boost query but not the fields.
 */
package com.bradato.lucene.search.join.where;

import com.bradato.lucene.search.BradatoSearcher;
import com.bradato.lucene.search.QueryFlags;
import com.bradato.lucene.search.boost.FieldBoost;
import com.bradato.lucene.search.join.cardinality.OrdinalBits;
import com.bradato.lucene.search.query.BradatoQuery;
import com.bradato.lucene.search.zone.ZoneQuery;
import com.bradato.lucene.util.ordinal.SearcherTerms;
import com.bradato.sdk.search.fields.FieldExpression;
import com.bradato.sdk.search.relevancy.RelevancyFeature;

import java.io.IOException;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public class BoostClause extends WhereClause {
  private final WhereClause clause;
  private final BradatoQuery boost;
  private final FieldExpression[] fields;
  public BoostClause(WhereClause clause, BradatoQuery boost, FieldExpression[] fields) {
    this.clause = clause;
    this.boost = boost;
    this.fields = fields;
  }
  
  
  @Override
  public void collectBoosts(List<BradatoQuery> dest) {
    clause.collectBoosts(dest);
    if (boost != null) {
      dest.add(boost);
    }
    // A null or empty fields array adds nothing; otherwise a single FieldBoost holding every
    // feature is added, not one per field.
    if (fields != null && fields.length != 0) {
      RelevancyFeature[] f = new RelevancyFeature[fields.length];
      for (int i = 0; i < fields.length; i ++) {
        f[i] = new RelevancyFeature(fields[i].getAlias(), fields[i]);
      }
      dest.add(new FieldBoost(new ZoneQuery("*"), f));
    }
  }

  @Override
  public void traverse(Set<QueryFlags> flags, Set<String> tables) {
    clause.traverse(flags, tables);
    if (boost != null) {
      boost.traverse(flags, tables);
    }
  }

  /**
   * Boosting does not change which ordinals match, so the bit set comes unchanged from the wrapped
   * clause.
   */
  @Override
  public OrdinalBits get(BradatoSearcher searcher, SearcherTerms terms) throws IOException {
    return clause.get(searcher, terms);
  }

  @Override
  public void and(BradatoSearcher searcher, SearcherTerms terms, OrdinalBits bits) throws IOException {
    clause.and(searcher, terms, bits);
    
  }

  @Override
  public void or(BradatoSearcher searcher, SearcherTerms terms, OrdinalBits bits) throws IOException {
    clause.or(searcher, terms, bits);
    
  }
  
  @Override
  public int hashCode() {
    // The hash uses only the wrapped clause, which stays consistent with equals; wrappers that
    // differ only in boost share a hash but still compare unequal.
    return clause.hashCode();
  }

  @Override
  public boolean equals(Object other) {
    if (other instanceof BoostClause) {
      BoostClause o = (BoostClause)other;
      // Field expressions take no part in the comparison; only the wrapped clause and the
      // null-safe boost query are compared.
      return clause.equals(o.clause) && Objects.equals(boost, o.boost);
    }
    return false;
  }

  @Override
  public String toString(String defaultField) {
    StringBuilder buffer = new StringBuilder();
    // The wrapped clause is appended through its plain toString, while the boost query is given
    // the caller's default field.
    buffer.append("BOOST(").append(clause);
    if (boost != null) {
      buffer.append(", ").append(boost.toString(defaultField));
    }
    if (fields != null) {
      for (FieldExpression f : fields) {
        buffer.append(", ").append(f);
      }
    }
    buffer.append(")");

    return buffer.toString();
  }
}
