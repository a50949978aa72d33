/*
 * Converts a FieldExpressionQuery into a BradatoQuery. If QueryContext can turn the expression
 * into a query directly, that query is returned with the requested boost. Otherwise the expression
 * becomes a per-document field filter combined with a boosted match-all query. A missing
 * expression gives a query that matches nothing. QueryContext gives expression evaluation the
 * schema, the resources and the request-level settings it reads from the registry.
 */
package com.bradato.lucene.search.filter;

import com.bradato.lucene.document.DocumentContext;
import com.bradato.lucene.schema.IndexSchema;
import com.bradato.lucene.search.bool.ConjunctionBuilder;
import com.bradato.lucene.search.query.BradatoQuery;
import com.bradato.lucene.search.query.NonMatchingQuery;
import com.bradato.lucene.search.query.converter.QueryConverter;
import com.bradato.lucene.search.query.converter.QueryRegistry;
import com.bradato.lucene.util.resources.Resources;
import com.bradato.sdk.search.QueryRequest;
import com.bradato.sdk.search.fields.FieldExpression;
import com.bradato.sdk.search.query.FieldExpressionQuery;

import java.io.IOException;
import java.util.Locale;
import java.util.TimeZone;

/**
 * QueryConverter for FieldExpressionQuery.
 *
 */
public class FieldExpressionQueryFactory  extends QueryConverter<FieldExpressionQuery>{

	@Override
	public BradatoQuery convert(final QueryRegistry reg, final FieldExpressionQuery src, final Locale locale, final float boost) throws IOException {
		
		final FieldExpression field = src.getField();

		if(field != null) {
			final BradatoQuery query = new QueryContext(reg).toQuery(field);
			// A null result from toQuery leads here: the expression becomes a field filter joined
			// with a match-all query, and on this path the match-all query carries the boost.
			if (query == null){
				final ConjunctionBuilder b = new ConjunctionBuilder(2);
				b.addFieldFilter(field);
				b.addQueryFilter(reg.getMatchAllDocsQuery(boost));
				return b.getQuery();
			} else {
				// The expression query carries the requested boost.
				query.setBoost(boost);
			}
			return query;
		}
		// Without a field expression nothing can match.
		return NonMatchingQuery.getInstance();
	}
	
	/**
	 * Adapts the registry and its current QueryRequest to the DocumentContext that toQuery needs.
	 * Each request-derived value falls back to null, or to 0 for the seed, when the registry has
	 * no request.
	 */
	private static class QueryContext extends DocumentContext {

		private final QueryRegistry reg;
		private final QueryRequest request;
		
		public QueryContext(final QueryRegistry reg) {
			this.reg = reg;
			request = reg.getQueryRequest();
		}

		@Override
		public Object getRequestParameter(String name) {
			return request != null ? request.getProperty(name) : null;
		}

		@Override
		public long numDocs() {
			return -1;
		}

		@Override
		public long getNow() {
			return getResources().getTimeStamp();
		}

		@Override
		public IndexSchema getIndexSchema() {
			return reg.getSchema();
		}

		@Override
		public long getSeed() {
			return request != null ? request.getSeed() : 0;
		}

		@Override
		public Resources getResources() {
			return reg.getResources();
		}

		@Override
		public TimeZone getTimeZone() {
			return request != null ? request.getTimeZone() : null;
		}
		
		@Override
		public Locale getLocale() {
			return request != null ? request.getLocale() : null;
		}
	}
}
