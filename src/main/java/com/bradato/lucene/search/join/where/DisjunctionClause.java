/*
 * ORs a list of where clauses over ordinal bit sets, mirroring ConjunctionClause. The or method
 * unions each child into the caller's bits in place. get runs that same union on a fresh
 * OrdinalBits sized to terms.maxOrd(). The and method builds the union separately and then
 * intersects the caller's bits with it.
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

public class DisjunctionClause extends WhereClause {
  private final ArrayList<WhereClause> clauses = new ArrayList<WhereClause>();
  @Override
  public WhereClause optimize() {
    // A single child stands in for the whole disjunction; an empty one is kept as it is.
    return clauses.size() == 1 ? clauses.get(0) : this;
  }
  public int size() {
    return clauses.size();
  }
  public void add(WhereClause clause) {
    // Unlike ConjunctionClause.add, children are stored exactly as given: nested disjunctions are
    // not flattened and null is not filtered out.
    clauses.add(clause);
  }
  
  @Override
  public void traverse(Set<QueryFlags> flags, Set<String> tables) {
    for (WhereClause clause: clauses) {
      clause.traverse(flags, tables);
    }
  }
  
  @Override
  public void collectBoosts(List<BradatoQuery> dest) {
    for (WhereClause clause: clauses) {
      clause.collectBoosts(dest);
    }
  }

  @Override
  public OrdinalBits get(BradatoSearcher searcher, SearcherTerms terms) throws IOException {
    OrdinalBits bits = new OrdinalBits(searcher.getResources(), terms.maxOrd());
    // ORing every child into a fresh set yields their union; with no children the set is returned
    // as created.
    or(searcher, terms, bits);
    return bits;
  }

  @Override
  public void and(BradatoSearcher searcher, SearcherTerms terms, OrdinalBits bits) throws IOException {
    // An AND against a union cannot be applied child by child, since bits AND (A OR B) differs
    // from bits AND A AND B, so the union is computed first.
    bits.and(get(searcher, terms));
  }
 
  @Override
  public void or(BradatoSearcher searcher, SearcherTerms terms, OrdinalBits bits) throws IOException {
    for (WhereClause clause: clauses) {
      clause.or(searcher, terms, bits);
    }
  }

  
  @Override
  public String toString(String defaultField) {
    StringBuilder buffer = new StringBuilder();
    buffer.append("OR(");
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
    // Both hash and equality follow the list, so child order matters: OR(a, b) and OR(b, a) are
    // not equal.
    return clauses.hashCode();
  }

  @Override
  public boolean equals(Object other) {
    if (other instanceof DisjunctionClause) {
      return clauses.equals(((DisjunctionClause)other).clauses);
    }
    return false;
  }

}
