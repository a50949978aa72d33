/*
 * Converts an SDK query tree into a where-clause tree. convert picks an adapter by the query's
 * exact class, so a subclass of a mapped type falls to the default adapter. Each adapter recurses
 * through the factory for its children and carries the multiplied boost down. Leaf queries reach
 * DefaultAdapter, which converts them through the registry and restricts them to the tables via
 * TableFilter. A null query converts to null.
 */
package com.bradato.lucene.search.join.where;

import com.bradato.lucene.search.query.BradatoQuery;
import com.bradato.lucene.search.query.converter.QueryRegistry;
import com.bradato.sdk.search.fields.FieldExpression;
import com.bradato.sdk.search.query.BooleanAndQuery;
import com.bradato.sdk.search.query.BooleanNotQuery;
import com.bradato.sdk.search.query.BooleanOrQuery;
import com.bradato.sdk.search.query.BoostQuery;
import com.bradato.sdk.search.query.FilterQuery;
import com.bradato.sdk.search.query.Query;
import com.bradato.sdk.search.query.SubQuery;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class WhereClauseFactory {
	private final Map<Class<? extends Query>, WhereClauseAdapter<? extends Query>> adapters;
	private final DefaultAdapter defaultAdapter = new DefaultAdapter();

	public WhereClauseFactory() {
		adapters = new HashMap<Class<? extends Query>, WhereClauseAdapter<? extends Query>>();
		adapters.put(SubQuery.class, new SubQueryAdapter());
		adapters.put(BoostQuery.class, new BoostQueryAdapter());
		adapters.put(BooleanAndQuery.class, new BooleanAndAdapter());
		adapters.put(BooleanOrQuery.class, new BooleanOrAdapter());
		adapters.put(BooleanNotQuery.class, new ExcludeAdapter());
		adapters.put(FilterQuery.class, new FilterQueryAdapter());
	}

	/**
	 * The boost parameter is a percentage that defaults to 100. For example, a parameter of 150
	 * with an incoming boost of 2 yields 2 × 1.5 = 3.
	 */
	private static float getBoost(Query query, float boost) {
		int queryBoost = query.getParameter("boost", 100);
		if (queryBoost != 100)
			return boost * (queryBoost / 100.0f);
		return boost;
	}
	
	private WhereClauseAdapter getConverter(Query query) throws IOException {
		WhereClauseAdapter adapter = adapters.get(query.getClass());
		return (adapter != null) ? adapter : defaultAdapter;
	}
	
	public WhereClause convert(QueryRegistry reg, TableFilter tables, Query query, Locale locale, float boost) throws IOException {
		return (query != null) ? getConverter(query).convert(reg, this, tables, query, locale, boost) : null;
	}
	
	private static abstract class WhereClauseAdapter<T extends Query> {
		public abstract WhereClause convert(QueryRegistry reg, WhereClauseFactory factory, TableFilter tables, T query, Locale locale, float boost) throws IOException;
	}
	
	private static final class SubQueryAdapter extends WhereClauseAdapter<SubQuery> {
		@Override
		public WhereClause convert(QueryRegistry reg, WhereClauseFactory factory, TableFilter tables, SubQuery query, Locale locale, float boost) throws IOException {
			return factory.convert(reg, tables, query.getQuery(), locale, getBoost(query, boost));
		}
	}
	
	private static final class BoostQueryAdapter extends WhereClauseAdapter<BoostQuery> {
		@Override
		public WhereClause convert(QueryRegistry reg, WhereClauseFactory factory, TableFilter tables, BoostQuery query, Locale locale, float boost) throws IOException {
			WhereClause clause = factory.convert(reg, tables, query.getQuery(), locale, getBoost(query, boost));
			FieldExpression[] fields = query.getScoreFunctions();
			BradatoQuery boostQuery = reg.convert(query.getBoostQuery(), locale, getBoost(query, boost));
			// A BoostClause is built only when there is a boost query or at least one score
			// function; otherwise the inner clause is returned alone.
			if(boostQuery != null || fields.length != 0)
				return new BoostClause(clause, boostQuery, fields);
			return clause;
		}
	}
	
	private static final class BooleanOrAdapter extends WhereClauseAdapter<BooleanOrQuery> {
		@Override
		public WhereClause convert(QueryRegistry reg, WhereClauseFactory factory, TableFilter tables, BooleanOrQuery query, Locale locale, float boost) throws IOException {
			// Every child inherits this query's combined boost, and optimize may simplify the
			// resulting disjunction.
			boost = getBoost(query, boost);
			DisjunctionClause clauses = new DisjunctionClause();
			for(Query arg : query)
				clauses.add(factory.convert(reg, tables, arg, locale, boost));
			return clauses.optimize();
		}
	}

	private static final class BooleanAndAdapter extends WhereClauseAdapter<BooleanAndQuery> {
		@Override
		public WhereClause convert(QueryRegistry reg, WhereClauseFactory factory, TableFilter tables, BooleanAndQuery query, Locale locale, float boost) throws IOException {
			boost = getBoost(query, boost);
			ConjunctionClause clauses = new ConjunctionClause();
			for(Query arg : query)
				clauses.add(factory.convert(reg, tables, arg, locale, boost));
			return clauses.optimize();
		}
	}

	private static final class FilterQueryAdapter extends WhereClauseAdapter<FilterQuery> {
		@Override
		public WhereClause convert(QueryRegistry reg, WhereClauseFactory factory, TableFilter tables, FilterQuery query, Locale locale, float boost) throws IOException {
			ConjunctionClause clauses = new ConjunctionClause();
			clauses.add(factory.convert(reg, tables, query.getQuery(), locale, getBoost(query, boost)));
			// The filter half is converted with a boost of 0, so only the query half carries this
			// query's boost.
			clauses.add(factory.convert(reg, tables, query.getFilter(), locale, 0.0f));
			return clauses.optimize();
		}
	}

	private static final class DefaultAdapter extends WhereClauseAdapter<Query> {
		@Override
		public WhereClause convert(QueryRegistry reg, WhereClauseFactory factory, TableFilter tables, Query query, Locale locale, float boost) throws IOException {
			BradatoQuery clauseQuery = reg.convert(query, locale, boost);
			// With a non-zero boost, the converted query also becomes the boost query of a
			// BoostClause that wraps the table-restricted clause.
			if(clauseQuery.getBoost() != 0.0f)
				return new BoostClause(tables.apply(clauseQuery), clauseQuery, null);				
			return tables.apply(clauseQuery);
		}
	}
	
	private static final class ExcludeAdapter extends WhereClauseAdapter<BooleanNotQuery> {
		@Override
		public WhereClause convert(QueryRegistry reg, WhereClauseFactory factory, TableFilter tables, BooleanNotQuery query, Locale locale, float boost) throws IOException {
			// valueOf collapses a negated negation instead of nesting it.
			return NegationClause.valueOf(factory.convert(reg, tables, query.getQuery(), locale, getBoost(query, boost)));
		}
	}
}
