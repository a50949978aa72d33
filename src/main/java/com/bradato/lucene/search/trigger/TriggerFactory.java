/*
 * Turns a search Query tree into a QueryTrigger tree for matching against a memory index. The
 * public createTrigger dispatches on the query's runtime type to a protected overload. Wrapper
 * queries recurse back through that dispatcher, and boolean queries gather their children's
 * triggers through DisjunctionBuilder or ConjunctionBuilder. Phrase and facet queries become spans
 * built by SpanPhraseFactory with the shared QueryRegistry. Geo-distance, shape and
 * field-expression queries become field-expression triggers, and NOT wraps its child in an
 * ExcludeTrigger unless the child is TrueTrigger or FalseTrigger.
 */
package com.bradato.lucene.search.trigger;

import com.bradato.lucene.document.math.ShapeFilter;
import com.bradato.lucene.schema.FieldDef;
import com.bradato.lucene.schema.IndexSchema;
import com.bradato.lucene.search.SearchConfig;
import com.bradato.lucene.search.query.converter.QueryRegistry;
import com.bradato.lucene.search.spans.Span;
import com.bradato.lucene.search.spans.SpanPhraseFactory;
import com.bradato.lucene.search.spans.TermSpan;
import com.bradato.sdk.BradatoIOException;
import com.bradato.sdk.error.SchemaError;
import com.bradato.sdk.error.SearchEngineError;
import com.bradato.sdk.geo.Point;
import com.bradato.sdk.schema.Schema;
import com.bradato.sdk.search.fields.BooleanExpression;
import com.bradato.sdk.search.fields.Compare;
import com.bradato.sdk.search.fields.Constant;
import com.bradato.sdk.search.fields.FieldExpression;
import com.bradato.sdk.search.fields.GeoDistance;
import com.bradato.sdk.search.query.AccessControlQuery;
import com.bradato.sdk.search.query.BooleanAndQuery;
import com.bradato.sdk.search.query.BooleanNotQuery;
import com.bradato.sdk.search.query.BooleanOrQuery;
import com.bradato.sdk.search.query.BoostQuery;
import com.bradato.sdk.search.query.FacetQuery;
import com.bradato.sdk.search.query.FieldExpressionQuery;
import com.bradato.sdk.search.query.FilterQuery;
import com.bradato.sdk.search.query.GeoDistanceQuery;
import com.bradato.sdk.search.query.GraphQuery;
import com.bradato.sdk.search.query.JoinQuery;
import com.bradato.sdk.search.query.PhraseQuery;
import com.bradato.sdk.search.query.Query;
import com.bradato.sdk.search.query.ShapeQuery;
import com.bradato.sdk.search.query.SubQuery;
import com.bradato.sdk.search.query.phrase.Phrase;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class TriggerFactory {

	/**
	 * Field lookups and span building for phrase and facet queries both go through this registry,
	 * which is built once from the schema.
	 */
	private final QueryRegistry registry;

	public TriggerFactory(IndexSchema schema) {
		this.registry = new QueryRegistry(null, new SearchConfig(), schema);
	}
	
	/**
	 * Same as the two-argument form, with a null locale.
	 */
	public QueryTrigger createTrigger(Query field) throws IOException {
		return createTrigger(field, null);
	}
	
	/**
	 * Returns true for the nine types listed. A wrapper such as BoostQuery or BooleanAndQuery
	 * passes here even when a query nested inside it is later rejected by createTrigger.
	 */
	public static boolean isSupported(Query query) {
		return	   query instanceof BooleanAndQuery
				|| query instanceof BooleanOrQuery
				|| query instanceof BooleanNotQuery
				|| query instanceof PhraseQuery
				|| query instanceof BoostQuery
				|| query instanceof FilterQuery
				|| query instanceof SubQuery
				|| query instanceof GeoDistanceQuery
				|| query instanceof ShapeQuery
				;
	}
	
	public QueryTrigger createTrigger(Query query, Locale locale) throws IOException {
		// Any UnsupportedOperationException raised while building becomes a BradatoIOException
		// that carries UNSUPPORTED_QUERY and the query. This includes exceptions from the
		// rejecting overloads and from the fallthrough below.
		try {
			if (query instanceof BooleanAndQuery) {
				return createTrigger((BooleanAndQuery)query, locale);
			} else if (query instanceof BooleanOrQuery) {
				return createTrigger((BooleanOrQuery)query, locale);
			} else if (query instanceof BooleanNotQuery) {
				return createTrigger((BooleanNotQuery)query, locale);
			} else if (query instanceof PhraseQuery) {
				return createTrigger((PhraseQuery)query, locale);
			} else if (query instanceof FacetQuery) {
				return createTrigger((FacetQuery)query, locale);
			} else if (query instanceof BoostQuery) {
				return createTrigger((BoostQuery)query, locale);
			} else if (query instanceof FilterQuery) {
				return createTrigger((FilterQuery)query, locale);
			} else if (query instanceof SubQuery) {
				return createTrigger((SubQuery)query, locale);
			} else if (query instanceof AccessControlQuery) {
				return createTrigger((AccessControlQuery)query, locale);
			} else if (query instanceof GraphQuery) {
				return createTrigger((GraphQuery)query, locale);
			} else if (query instanceof JoinQuery) {
				return createTrigger((JoinQuery)query, locale);
			} else if (query instanceof GeoDistanceQuery) {
				return createTrigger((GeoDistanceQuery)query);
			} else if (query instanceof ShapeQuery) {
				return createTrigger((ShapeQuery)query);
			} else if (query instanceof FieldExpressionQuery) {
				return createTrigger((FieldExpressionQuery)query);
			}
			// Reached for any query type without a branch above, including a null query, since
			// instanceof is false for null.
			throw new UnsupportedOperationException();
		} catch (UnsupportedOperationException e) {
			throw new BradatoIOException(SearchEngineError.UNSUPPORTED_QUERY, "Query not supported for memory index: %s", query);
		}
	}
	
	/**
	 * Join, access-control and graph queries have no memory-index form. The dispatcher turns the
	 * thrown exception into UNSUPPORTED_QUERY.
	 */
	protected QueryTrigger createTrigger(JoinQuery query, Locale locale) throws IOException {
		throw new UnsupportedOperationException();
	}
	
	protected QueryTrigger createTrigger(AccessControlQuery query, Locale locale) throws IOException {
		throw new UnsupportedOperationException();
	}
	
	protected QueryTrigger createTrigger(GraphQuery query, Locale locale) throws IOException {
		throw new UnsupportedOperationException();
	}
	
	/**
	 * The wrapper adds nothing to matching, so the inner query's trigger is returned as is.
	 */
	protected QueryTrigger createTrigger(SubQuery query, Locale locale) throws IOException {
		return createTrigger(query.getQuery(), locale);
	}

	/**
	 * The boost value is not carried over; only the inner query's trigger is returned.
	 */
	protected QueryTrigger createTrigger(BoostQuery query, Locale locale) throws IOException {
		return createTrigger(query.getQuery(), locale);
	}

	/**
	 * Both the main query and the filter are required. Because && short-circuits, the filter is
	 * never built when the main query yields FalseTrigger, and the result is then FalseTrigger.
	 */
	protected QueryTrigger createTrigger(FilterQuery query, Locale locale) throws IOException {
		ConjunctionBuilder clauses = new ConjunctionBuilder();
		if (clauses.add(createTrigger(query.getQuery(), locale))
		 && clauses.add(createTrigger(query.getFilter(), locale))) {
			return clauses.toQueryTrigger();
		}
		return FalseTrigger.getInstance();
	}

	protected QueryTrigger createTrigger(FieldExpressionQuery query) throws IOException {
		return createTrigger(query.getField());
	}

	/**
	 * AND, OR and NOT boolean expressions are split into trigger trees. Any other operator, or any
	 * other expression type, falls out of the switch and is evaluated as a whole by a
	 * FieldExpressionTrigger.
	 */
	protected QueryTrigger createTrigger(FieldExpression field) throws IOException {
		if (field instanceof BooleanExpression) {
			BooleanExpression b = (BooleanExpression)field;
			switch (b.getOperator()) {
				case AND:
					return createConjunction(b);
				case OR:
					return createDisjunction(b);
				case NOT:
					return createCompliment(b);
			}
		}
		return new FieldExpressionTrigger(field);
	}

	/**
	 * With a centre, this builds the expression distance(field, center) < distance. The bound is
	 * strict, so a point exactly at the given distance does not match. Without a centre no
	 * restriction applies and TrueTrigger is returned.
	 */
	protected QueryTrigger createTrigger(GeoDistanceQuery query) throws IOException {
		String field = query.getField();
		Point center = query.getCenter();
		if (center != null){
			GeoDistance distance = new GeoDistance(field, center, query.getDistanceUnits());
			return createTrigger(new Compare(Compare.Operator.LT, distance, new Constant(query.getDistance())));
		}
		return TrueTrigger.getInstance();
	}

	/**
	 * The shape test is expressed as a ShapeFilter field expression and goes through the same path
	 * as other expressions.
	 */
	protected QueryTrigger createTrigger(ShapeQuery filter) throws IOException {
		return createTrigger(new ShapeFilter(filter.getField(), filter.getShape()));
	}
	
	protected QueryTrigger createTrigger(BooleanNotQuery query, Locale locale) throws IOException {
		return compliment(createTrigger(query.getQuery(), locale));
	}
	
	/**
	 * TrueTrigger and FalseTrigger are flipped directly, so the builders above can still fold
	 * them. Anything else is wrapped in an ExcludeTrigger.
	 */
	protected QueryTrigger compliment(QueryTrigger trigger) {
		if (trigger instanceof TrueTrigger) {
			return FalseTrigger.getInstance();
		} else if (trigger instanceof FalseTrigger) {
			return TrueTrigger.getInstance();
		}
		return new ExcludeTrigger(trigger);
	}

	protected QueryTrigger createTrigger(BooleanOrQuery query, Locale locale) throws IOException {
		// Reads the query's "minimum" parameter, with 1 passed as the default.
		DisjunctionBuilder clauses = new DisjunctionBuilder(query.getParameter("minimum", 1));
		for (Query clause : query) {
			clauses.add(createTrigger(clause, locale));
		}
		return clauses.toQueryTrigger();
	}

	/**
	 * An expression OR always needs only one matching argument.
	 */
	protected QueryTrigger createDisjunction(BooleanExpression field) throws IOException {
		DisjunctionBuilder clauses = new DisjunctionBuilder(1);
		for (int i=0; i<field.getArgumentCount(); i++) {
			clauses.add(createTrigger(field.getArgument(i)));
		}
		return clauses.toQueryTrigger();
	}
	
	/**
	 * Stops at the first clause that can only be false and skips the remaining clauses, because
	 * the whole conjunction is then false.
	 */
	protected QueryTrigger createTrigger(BooleanAndQuery query, Locale locale) throws IOException {
		ConjunctionBuilder clauses = new ConjunctionBuilder();
		for (Query clause : query) {
			if (!clauses.add(createTrigger(clause, locale))) {
				return FalseTrigger.getInstance();
			}
		}
		return clauses.toQueryTrigger();
	}

	protected QueryTrigger createConjunction(BooleanExpression field) throws IOException {
		ConjunctionBuilder clauses = new ConjunctionBuilder();
		for (int i=0; i<field.getArgumentCount(); i++) {
			if (!clauses.add(createTrigger(field.getArgument(i)))) {
				return FalseTrigger.getInstance();
			}
		}
		return clauses.toQueryTrigger();
	}

	/**
	 * Builds an OR of each argument's complement, so NOT(a, b) becomes OR(complement(a),
	 * complement(b)). If any argument is FalseTrigger, its complement is TrueTrigger and the whole
	 * result becomes TrueTrigger.
	 */
	protected QueryTrigger createCompliment(BooleanExpression field) throws IOException {
		DisjunctionBuilder clauses = new DisjunctionBuilder(1);
		for (int i=0; i<field.getArgumentCount(); i++) {
			clauses.add(compliment(createTrigger(field.getArgument(i))));
		}
		return clauses.toQueryTrigger();
	}
	
	/**
	 * A null term yields FalseTrigger, and a field without facets enabled is rejected with
	 * UNINDEXED_FIELD_ERROR. The span is bound to the name taken from the FieldDef, not to the raw
	 * name from the query.
	 */
	protected QueryTrigger createTrigger(FacetQuery query, Locale locale) throws IOException {
		String fieldName = query.getField();
		Phrase phrase = query.getTerm();
		if (phrase != null){
			FieldDef field = registry.getField(fieldName);
			if (field.isFacetEnabled()) {
				SpanPhraseFactory factory = new SpanPhraseFactory(registry, field, locale, query);
				Span span = factory.toSpan(phrase);
				return span.toQueryTrigger(field.getName());
			}
			throw new BradatoIOException(SchemaError.UNINDEXED_FIELD_ERROR, "Facet search not supported on field '%s'", fieldName);
		}
		return FalseTrigger.getInstance();
	}

	/**
	 * Match-all on the default search field returns TrueTrigger before any field lookup. Match-all
	 * on another searchable field becomes a term span on the ".fields" field whose term is the
	 * field name. Other phrases become spans in the same way as facets, and a null phrase yields
	 * FalseTrigger.
	 */
	protected QueryTrigger createTrigger(PhraseQuery query, Locale locale) throws IOException {
		String fieldName = query.getField();
		Phrase phrase = query.getPhrase();
		if (phrase != null) {
			if (Schema.isDefaultSearchField(fieldName) && phrase.isMatchAll()) {
				return TrueTrigger.getInstance();
			}
			FieldDef field = registry.getField(fieldName);
			if (field.isSearchEnabled()) {
				if (phrase.isMatchAll()) {
					return new SpanTrigger(".fields", new TermSpan(".fields", fieldName, 0.0f));
				}
				SpanPhraseFactory factory = new SpanPhraseFactory(registry, field, locale, query);
				Span span = factory.toSpan(phrase);
				return span.toQueryTrigger(field.getName());
			}
			throw new BradatoIOException(SchemaError.UNINDEXED_FIELD_ERROR, "Search not supported on field '%s'", fieldName);
		}
		return FalseTrigger.getInstance();
	}

	
	/**
	 * Collects OR clauses and tracks how many of them must match. Each TrueTrigger lowers the
	 * needed count by one instead of being stored as a clause.
	 */
	private static class DisjunctionBuilder {
		
		final List<QueryTrigger> clauses = new ArrayList<QueryTrigger>();
		final int minimum;
		/**
		 * Starts at minimum and only ever decreases.
		 */
		int newMinimum;
		
		public DisjunctionBuilder(int minimum) {
			this.minimum = minimum;
			this.newMinimum = minimum;
		}

		public void add(QueryTrigger trigger) {
			if (trigger instanceof DisjunctionTrigger) {
				DisjunctionTrigger other = (DisjunctionTrigger)trigger;
				if (minimum == 1 && other.getMinimum() == 1) {
					other.addAll(clauses);
					return;
				}				
				clauses.add(other);
			} else if (trigger instanceof TrueTrigger) {
				newMinimum--;
			} else {
				clauses.add(trigger);
			}
		}

		/**
		 * Example with minimum 2 and clauses A, B and TRUE: newMinimum drops to 1 and count is 2,
		 * giving a DisjunctionTrigger of A and B that needs one match. If only A and B are added,
		 * count equals newMinimum and a ConjunctionTrigger is returned. With no clauses and
		 * minimum 1, the result is FalseTrigger.
		 */
		public QueryTrigger toQueryTrigger() {
			int count = clauses.size();
			// Checked first, so enough TrueTriggers make the result true even when clauses remain.
			if (newMinimum < 1) {
				return TrueTrigger.getInstance();
			}
			if (count < newMinimum) {
				return FalseTrigger.getInstance();
			}
			if (count == newMinimum) {
				return new ConjunctionTrigger(clauses);
			}
			return new DisjunctionTrigger(clauses, newMinimum);
		}
	}

  /**
   * Collects AND clauses, dropping TrueTriggers and reporting FalseTriggers to the caller through
   * add's return value.
   */
  private static final class ConjunctionBuilder {

		private final List<QueryTrigger> clauses = new ArrayList<QueryTrigger>();
		/**
		 * Returned when no real clauses remain. It is FalseTrigger for an empty conjunction and
		 * TrueTrigger once any TrueTrigger has been added.
		 */
		private QueryTrigger defaultValue = FalseTrigger.getInstance();
		
		/** Returns false if trigger can only be false. */
		public boolean add(QueryTrigger trigger) {
			if (trigger instanceof TrueTrigger) {
				defaultValue = TrueTrigger.getInstance();
			} else if (trigger instanceof FalseTrigger) {
				return false;
			} else {
				if (trigger instanceof ConjunctionTrigger) {
					((ConjunctionTrigger)trigger).addAll(clauses);
				} else {
					clauses.add(trigger);
				}
			}
			return true;
		}
		
		/**
		 * A single clause is returned unwrapped rather than inside a one-member
		 * ConjunctionTrigger.
		 */
		public QueryTrigger toQueryTrigger() {
			if (clauses.size() == 0) {
				return defaultValue;
			} else if (clauses.size() == 1) {
				return clauses.get(0);
			} else {
				return new ConjunctionTrigger(clauses);
			}
		}
	}
}
