/*
 * Builds where clauses that restrict a query to one or more registered tables. Each add prepends a
 * Key, so keys are kept newest first. apply makes one clause per key and joins them with a
 * disjunction when there is more than one. At least one add must precede apply.
 */
package com.bradato.lucene.search.join.where;

import com.bradato.lucene.search.bool.ConjunctionBuilder;
import com.bradato.lucene.search.query.BradatoQuery;

public class TableFilter {
	private final BradatoQuery from;
	private Key keys = null;
	
	public TableFilter(BradatoQuery from) {
		this.from = from;
	}
	
	public void add(BradatoQuery query, String foreignKey, String groupKey) {
		keys = new Key(query, foreignKey, groupKey, keys);
	}
	
	public WhereClause apply(BradatoQuery query) {
		if(keys.next == null)
			return keys.apply(from, query);

		DisjunctionClause result = new DisjunctionClause();
		for(Key key = keys; key != null; key = key.next)
			result.add(key.apply(from, query));
		return result;
	}

	public WhereClause apply(BradatoQuery query, String foreignKey, String groupKey) {
		// This variant uses the given keys alone and adds no table filter.
		return applyForeignKey(from, new QueryClause(applyGroupKey(query, groupKey)), foreignKey);
	}
	
	private static BradatoQuery applyGroupKey(BradatoQuery query, String groupKey) {
		return groupKey != null ? new GroupQuery(query, groupKey) : query;
	}

	private static WhereClause applyForeignKey(BradatoQuery from, WhereClause clause, String foreignKey) {
		return foreignKey != null ? new ForeignKeyClause(from, clause, foreignKey) : clause;
	}

	private static final class Key {
		private final String foreignKey;
		private final String groupKey;
		private final BradatoQuery table;
		private final Key next;

		public Key(BradatoQuery table, String foreignKey, String groupKey, Key next) {
			this.foreignKey = foreignKey;
			this.groupKey = groupKey;
			this.table = table;
			this.next = next;
		}
		
		public WhereClause apply(BradatoQuery from, BradatoQuery query) {
			ConjunctionBuilder builder = new ConjunctionBuilder();
			builder.add(query);
			// The table query is added as a filter next to the caller's query. A null groupKey or
			// foreignKey skips the GroupQuery or ForeignKeyClause wrapper.
			builder.addQueryFilter(table);
			return applyForeignKey(from, new QueryClause(applyGroupKey(builder.getQuery(), groupKey)), foreignKey);
		}
	}
}
