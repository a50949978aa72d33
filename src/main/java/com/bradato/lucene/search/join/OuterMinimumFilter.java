package com.bradato.lucene.search.join;

import java.io.IOException;
import java.util.List;

/**
 * Clause filter requiring a minimum number of outer clauses to match.
 */
final class OuterMinimumFilter extends ClauseFilter {

  private final ClauseFilter[] clauses;
  private final boolean[] match;
  private final int minimumOuter;
  
  /**
   * Create a new outer minimum.
   * @param clauses The clause filters.
   * @param minimumOuter The minimum required.
   */
  private OuterMinimumFilter(ClauseFilter[] clauses, int minimumOuter) {
    this.clauses = clauses;
    // Stored one lower so add() can test count > minimumOuter; for a minimum of 2 it stores 1 and
    // needs at least 2 matches.
    this.minimumOuter = minimumOuter - 1;
    this.match = new boolean[clauses.length];
  }

  @Override
  public float score() {
    float score = 0f;
    for (int i = 0; i < clauses.length; i++) {
      if (match[i]) {
        score += clauses[i].score();
      }
    }
    return score;
  }
  
  @Override
  public boolean add(int docId) throws IOException {
    int count = 0;
    // Every clause is fed every document, even after the minimum is reached, so match[] is
    // complete for score().
    for (int i = 0; i < clauses.length; i++) {
      if (clauses[i].add(docId)) {
        count++;
        match[i] = true;
      } else {
        match[i] = false;
      }
    }
    // With a stored minimum of 0, one matching clause is enough.
    return count > minimumOuter;
  }
  
  /**
   * Create a new minimum filter.
   * @param required The required clause filters.
   * @param outer The optional clause filters.
   * @param minimumOuter The minimum number of optional filters to match.
   * @return The minimum filter.
   */
  public static ClauseFilter valueOf(ClauseFilter required, List<ClauseFilter> outer, int minimumOuter) {
    // Fewer optional clauses than required can never match, so null is returned.
    if (outer.size() < minimumOuter) {
      return null;
    } else if (outer.size() == minimumOuter) {
      // trivial, merge all clauses
      for (ClauseFilter outerClause : outer) {
        // When every optional clause is needed, a plain conjunction does the same work without
        // counting.
        required = ConjunctionClauseFilter.valueOf(required, outerClause);
      }
      return required;
    } else {
      // actual minimum
      return ConjunctionClauseFilter.valueOf(required,
          new OuterMinimumFilter(ClauseFilter.toArray(outer), minimumOuter));
    } 
  }
  
}
