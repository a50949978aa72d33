/*
 * ANDs a list of where clauses over ordinal bit sets. Nested conjunctions are flattened when
 * added, and null clauses are dropped. get starts from a fresh OrdinalBits sized to
 * terms.maxOrd(), fills it with the first child's or, then narrows it with each later child's and.
 * The and method narrows the caller's bits in place, while or computes the full intersection in a
 * separate set and unions that in.
 */
package com.bradato.lucene.search.join.where;

import com.bradato.lucene.search.BradatoSearcher;
import com.bradato.lucene.search.QueryFlags;
import com.bradato.lucene.search.join.cardinality.OrdinalBits;
import com.bradato.lucene.search.query.BradatoQuery;
import com.bradato.lucene.util.ordinal.SearcherTerms;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class ConjunctionClause extends WhereClause {
  private final ArrayList<WhereClause> clauses = new ArrayList<WhereClause>();
  @Override
  public WhereClause optimize() {
    // A single child stands in for the whole conjunction; an empty conjunction is kept as it is.
    return clauses.size() == 1 ? clauses.get(0) : this;
  }
  public int size() {
    return clauses.size();
  }
  public void add(WhereClause clause) {
    // Flattening keeps the child list one level deep: adding AND(a, b) and then c gives AND(a, b,
    // c).
    if (clause instanceof ConjunctionClause) {
      clauses.addAll(((ConjunctionClause)clause).clauses);
    } else if (clause != null) {
      clauses.add(clause);
    }
  }
  @Override
  public void collectBoosts(List<BradatoQuery> dest) {
    for (WhereClause clause: clauses) {
      clause.collectBoosts(dest);
    }
  }

  @Override
  public void traverse(Set<QueryFlags> flags, Set<String> tables) {
    for (WhereClause clause: clauses) {
      clause.traverse(flags, tables);
    }
  }
  
  @Override
  public OrdinalBits get(BradatoSearcher searcher, SearcherTerms terms) throws IOException {
    OrdinalBits bits = new OrdinalBits(searcher.getResources(), terms.maxOrd());
    // With no children, the fresh bit set is returned as it was created.
    if (clauses.size() > 0) {
      // The first child must OR into the fresh set, because an AND against a fresh set would leave
      // nothing; with children A and B the bits become A, then A AND B.
      clauses.get(0).or(searcher, terms, bits);
      for (int i = 1; i < clauses.size(); i++) {
        clauses.get(i).and(searcher, terms, bits);
      }
    }
    return bits;
  }

  @Override
  public void and(BradatoSearcher searcher, SearcherTerms terms, OrdinalBits bits) throws IOException {
    // Applying each child's and in turn to the caller's bits gives bits AND A AND B without a
    // temporary set.
    for (WhereClause clause: clauses) {
      clause.and(searcher, terms, bits);
    }
  }
 
  @Override
  public void or(BradatoSearcher searcher, SearcherTerms terms, OrdinalBits bits) throws IOException {
    // An OR cannot be applied child by child, because bits OR (A AND B) is not the same as a
    // series of ORs, so the intersection is built first.
    bits.or(get(searcher, terms));
  }

  @Override
  public String toString(String defaultField) {
    StringBuilder buffer = new StringBuilder();
    buffer.append("AND(");
    if (clauses.size() > 0) {
      buffer.append(clauses.get(0).toString(defaultField));
      for (int i = 1; i < clauses.size(); i++) {
        buffer.append(", ").append(clauses.get(i).toString(defaultField));
      }
    }
    buffer.append(')');
    return buffer.toString();
  }
  
  @Override
  public int hashCode() {
    return clauses.hashCode();
  }

  @Override
  public boolean equals(Object other) {
    if (other instanceof ConjunctionClause) {
      return clauses.equals(((ConjunctionClause)other).clauses);
    }
    return false;
  }

}
