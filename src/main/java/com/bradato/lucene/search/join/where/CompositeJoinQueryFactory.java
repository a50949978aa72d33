/*
 * Converts a CompositeJoinQuery into an executable join query keyed on the primary-key field. It
 * first builds a TableFilter that groups the clause table queries by their (foreign key, groupby)
 * pair. Clauses on the primary key are merged with the from query into one main-table disjunction.
 * The WhereClauseFactory then turns the main query into a WhereClause using that filter.
 * Inner-join clauses are ANDed into the where condition, while facet, rollup and boost clauses
 * become ClauseQuery entries. The result is a RelationalQuery around the WhereClauseQuery when any
 * such entries exist, otherwise the WhereClauseQuery alone.
 */
package com.bradato.lucene.search.join.where;

import com.bradato.lucene.search.bool.BooleanScoreMode;
import com.bradato.lucene.search.bool.ConjunctionQuery;
import com.bradato.lucene.search.bool.DisjunctionBuilder;
import com.bradato.lucene.search.bool.DisjunctionQuery;
import com.bradato.lucene.search.filter.FilterDocsQuery;
import com.bradato.lucene.search.join.ClauseQuery;
import com.bradato.lucene.search.join.RelationalQuery;
import com.bradato.lucene.search.query.BradatoQuery;
import com.bradato.lucene.search.query.NonMatchingQuery;
import com.bradato.lucene.search.query.converter.QueryConverter;
import com.bradato.lucene.search.query.converter.QueryRegistry;
import com.bradato.sdk.search.query.CompositeJoinQuery;
import com.bradato.sdk.search.query.JoinMode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

public final class CompositeJoinQueryFactory extends QueryConverter<CompositeJoinQuery>{
  private final WhereClauseFactory whereFactory = new WhereClauseFactory();
  /** this is the composite facet parameter to pass to expressions in a CompositeJoin to say facet on an
   * alternate field (typically a hierarchy foreign key) */
  public static final String GROUPBY_PARAMETER = "groupby";
  
  /**
   * Returns null when the clause has no foreign key or names the primary key itself, so both cases
   * count as the main table; with primary key "id", "id" gives null and "parentId" gives
   * "parentId".
   */
  private static String foreignKey(String primaryKey, String foreignKey) {
    return foreignKey == null || foreignKey.equals(primaryKey) ? null : foreignKey;
  }
  
  /**
   * Groups clauses by foreign key and groupby value; either part may be null, and the null-safe
   * equals keeps (null, "region") and ("parentId", null) in separate groups.
   */
  private static class TableKey {
    public final String foreignKey;
    public final String groupKey;
    public TableKey(String foreignKey, String groupKey){
      this.foreignKey = foreignKey;
      this.groupKey = groupKey;
    }
    @Override
    public boolean equals(Object other) {
      if (other instanceof TableKey) {
        TableKey o = (TableKey)other;
        return Objects.equals(foreignKey, o.foreignKey) && Objects.equals(groupKey, o.groupKey);
      }
      return false;
    }
    @Override
    public int hashCode() {
      return Objects.hashCode(foreignKey) ^ Objects.hashCode(groupKey);
    }
  }
  
  /** returns a TableFilter that represents the main table and anyone directly connected to it by
   * its primary key, and sub tables addressed by their foreign key */
  private TableFilter createTableFilter(QueryRegistry reg, CompositeJoinQuery src, Locale locale) throws IOException {
    String primaryKey = src.getField();
    BradatoQuery fromQuery = reg.convert(src.getFromQuery(), locale, 0);
    TableFilter filter = new TableFilter(fromQuery);
    int clauseCount = src.getClauses().size();
    // The from query is the first table of the main disjunction, so the main-table filter covers
    // its documents as well as every primary-key clause table.
    DisjunctionBuilder tables = new DisjunctionBuilder(clauseCount);
    Map<TableKey, DisjunctionBuilder> foreignKeys = new HashMap<TableKey, DisjunctionBuilder>();
    tables.add(fromQuery);
    
    // determine all tables we are going to filter on
    for (CompositeJoinQuery.Clause clause: src.getClauses()) {
      // Clauses without a query contribute no table here; convert decides separately whether they
      // void the whole query.
      if (clause.getQuery() == null) {
        continue;
      }
      String foreignKey = foreignKey(primaryKey, clause.getForeignKey());
      String groupKey = clause.getParameter(GROUPBY_PARAMETER,(String)null);
      BradatoQuery tableQuery = reg.convert(clause.getQuery(), locale, 0);
      if (foreignKey == null && groupKey == null) {  
        //main table.  We can store the foreign tables together in a composite filter
        tables.add(tableQuery);
      } else {
        TableKey k = new TableKey(foreignKey, groupKey);
        // foreign table.  Store it separately.
        DisjunctionBuilder foreignTables = foreignKeys.get(k);
        if (foreignTables == null) {
          foreignTables = new DisjunctionBuilder(clauseCount);
          foreignKeys.put(k, foreignTables); 
        }
        foreignTables.add(tableQuery);
      }
    }
    // set up the foreign key filters
    for (Map.Entry<TableKey, DisjunctionBuilder> entry: foreignKeys.entrySet()) {
      TableKey k = entry.getKey();
      filter.add(entry.getValue().getQuery(), k.foreignKey, k.groupKey);
    }
    // add the main table as the last entry
    filter.add(tables.getQuery(), null, null);    
    return filter;
  }
  @Override
  public BradatoQuery convert(QueryRegistry reg, CompositeJoinQuery src, Locale locale, float boost) throws IOException {
    // A missing main query or from query yields a query that matches nothing, before any
    // conversion work is done.
    if (src.getQuery() == null || src.getFromQuery() == null) return NonMatchingQuery.getInstance();

    String primaryKey = src.getField();
    TableFilter tableFilter = createTableFilter(reg, src, locale);
    WhereClause search = whereFactory.convert(reg, tableFilter, src.getQuery(), locale, boost);
    List<BradatoQuery> boosts = new ArrayList<BradatoQuery>();
    search.collectBoosts(boosts);
    // Every boost found anywhere in the where tree is summed into one disjunction, which is reused
    // below to score each boosted clause.
    BradatoQuery boostQuery = DisjunctionQuery.valueOf(boosts, BooleanScoreMode.SUM);
    
    // generate the where and build queries
    ConjunctionClause conjunction = new ConjunctionClause();
    conjunction.add(search);
    List<ClauseQuery> clauses = new ArrayList<>();
    for (CompositeJoinQuery.Clause clause: src.getClauses()) {
      if (clause.getQuery() == null) {
        // An inner join on a clause with no query can never be satisfied, so the whole query
        // matches nothing; in other modes such a clause is skipped.
        if (clause.getMode() == JoinMode.INNER) {
          return NonMatchingQuery.getInstance();
        }
        continue;
      }
      String foreignKey = foreignKey(primaryKey, clause.getForeignKey());
      String groupKey = clause.getParameter(GROUPBY_PARAMETER, (String)null);

      if (clause.getMode() == JoinMode.INNER) {
        // Each inner clause is converted again and restricted through the table filter for its own
        // key pair before being ANDed into the where condition.
        conjunction.add(tableFilter.apply(reg.convert(clause.getQuery(), locale, 0), foreignKey, groupKey));
      }
      if (clause.isFacet() || clause.getRollupLimit() != 0 || clause.getBoost() != 0) {
        // Facets, rollups and boosts attach to the foreign key when there is one, otherwise to the
        // primary key.
        String clauseKey = foreignKey == null ? primaryKey : foreignKey;
        BradatoQuery clauseQuery = new FilterDocsQuery(reg.convert(clause.getQuery(), locale, 0), 0);
        if (clause.isFacet() || clause.getRollupLimit() != 0) {
          clauses.add(new ClauseQuery(clause, clauseQuery, clauseKey));
        }
        if (clause.getBoost() != 0) {
          // A clause that both facets and boosts yields two ClauseQuery entries; the boosted one
          // requires both the summed where boosts and the clause table, and carries the clause's
          // own boost value.
          clauses.add(new ClauseQuery(
              new ConjunctionQuery(BooleanScoreMode.SUM, boostQuery, clauseQuery), clauseKey, clause.getBoost()));
        }
      }
    }
    // The from query is converted again here with the caller's boost, unlike the zero-boost
    // conversion used to build the table filter.
    BradatoQuery from = reg.convert(src.getFromQuery(), locale, boost);
    
    // optimize replaces a conjunction holding a single clause with that clause.
    WhereClauseQuery where = new WhereClauseQuery(from, conjunction.optimize(), primaryKey);
    if (clauses.size() != 0) {
      return new RelationalQuery(where, clauses.toArray(new ClauseQuery[clauses.size()]));
    }
    return where;
  }

}
