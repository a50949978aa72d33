/*
 * Walks a query tree and turns each phrase query into highlight spans, collected per schema field
 * in two maps. Single terms go to a field's TermHighlighter and every other span kind to its
 * SpanHighlighter. rewriteChildren keeps a running boost: it scales the boost by each node's
 * percentage boost going down and restores it coming back up. handlePhraseQuery reads that boost
 * when adding spans and skips phrases whose boost is zero, as under a negation. After traversal,
 * getTerms merges the selected fields' highlighters through MultiHighlighter.
 */
package com.bradato.lucene.document.highlight.vector;

import com.bradato.lucene.schema.FieldDef;
import com.bradato.lucene.schema.IndexSchema;
import com.bradato.lucene.search.SearchConfig;
import com.bradato.lucene.search.query.converter.QueryRegistry;
import com.bradato.lucene.search.spans.DisjunctionSpan;
import com.bradato.lucene.search.spans.ScopeSpan;
import com.bradato.lucene.search.spans.Span;
import com.bradato.lucene.search.spans.SpanPhraseFactory;
import com.bradato.lucene.search.spans.TermSpan;
import com.bradato.sdk.search.query.AccessControlQuery;
import com.bradato.sdk.search.query.BooleanNotQuery;
import com.bradato.sdk.search.query.CompositeJoinQuery;
import com.bradato.sdk.search.query.PhraseQuery;
import com.bradato.sdk.search.query.Query;
import com.bradato.sdk.search.query.phrase.AnchorFilter;
import com.bradato.sdk.search.query.phrase.Phrase;
import com.bradato.sdk.search.query.phrase.SearchTerm;
import com.bradato.sdk.token.TokenAnnotation;
import com.bradato.util.query.QueryHandler;
import com.bradato.util.query.QueryTraverser;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Walks a query tree and creates a VectorScorer for the terms and phrases
 * in the query.  This object ignores negation.<br><br>
 * Since each term is assigned a boost for TF calculation, the VectorScorer for each field
 * can be shared and combined at the end.
 */
public class VectorScorerFactory extends QueryTraverser {

  /**
   * Term highlighters keyed by schema field name and created on first use, so all terms from one
   * field accumulate in one shared object.
   */
  private final Map<String, TermHighlighter> terms = new HashMap<>();
  /**
   * Non-term spans keyed by schema field name, filled the same way as the term map.
   */
  private final Map<String, SpanHighlighter> spans = new HashMap<>();
  /**
   * Boost in effect for the node being visited; starts at 1. For example, a root boost of 200
   * gives children 1 * 200 / 100 = 2.
   */
  private       float                        boost = 1f;
  private final IndexSchema                  schema;
  private final QueryRegistry                registry;

  public VectorScorerFactory(SearchConfig searchConfig, IndexSchema schema) throws IOException {
    this.schema = schema;
    // The registry is handed to each HighlightPhraseFactory built in handlePhraseQuery.
    this.registry = new QueryRegistry(null, searchConfig, schema);
  }

  /**
   * Returns the field's term highlighter, registering a new one if the field has none yet.
   */
  private TermHighlighter termScorer(String schemaFieldName) {
    TermHighlighter scorer = terms.get(schemaFieldName);
    if (scorer == null) {
      scorer = new TermHighlighter();
      terms.put(schemaFieldName, scorer);
    }
    return scorer;
  }

  /**
   * Same lookup-or-create as termScorer, for the span map.
   */
  private SpanHighlighter spanScorer(String schemaFieldName) {
    SpanHighlighter scorer = spans.get(schemaFieldName);
    if (scorer == null) {
      scorer = new SpanHighlighter();
      spans.put(schemaFieldName, scorer);
    }
    return scorer;
  }

  /**
   * @param whitelist The fields that can include terms.  If null, all terms will be added.
   * @return A single multi-term vector scorer for the terms in the original query set.
   *
   */
  public VectorScorer getTerms(Set<String> whitelist) {
    // Stays null when no entry passes the whitelist, so the method then returns null; term
    // highlighters are merged before span highlighters.
    VectorScorer scorer = null;
    for(Map.Entry<String, TermHighlighter> entry : terms.entrySet()) {
      if (whitelist == null || whitelist.contains(entry.getKey())) {
        scorer = MultiHighlighter.valueOf(scorer, entry.getValue());
      }
    }
    for(Map.Entry<String, SpanHighlighter> entry : spans.entrySet()) {
      if (whitelist == null || whitelist.contains(entry.getKey())) {
        scorer = MultiHighlighter.valueOf(scorer, entry.getValue());
      }
    }
    return scorer;
  }

  @Override
  public Query rewriteChildren(Query query, QueryHandler traverser) {
    // Saved so the finally block restores it on normal return or exception; sibling queries then
    // see the parent's boost, not one scaled by this node.
    float previous = boost;
    try {
      if (query instanceof BooleanNotQuery) {
        // Everything under a negation gets boost 0, and handlePhraseQuery skips zero-boost
        // phrases, so negated terms are not highlighted.
        boost = 0f;
        return super.rewriteChildren(query, traverser);
      }
      else if (query instanceof AccessControlQuery) {
        // Only the wrapped query is visited and this node is returned unchanged; the node's own
        // boost is not applied to what it wraps.
        AccessControlQuery acl = (AccessControlQuery) query;
        if (acl.getQuery() != null) {
          traverser.handleQuery(acl.getQuery());
        }
        return query;
      }
      else if (query instanceof CompositeJoinQuery) {
        // Handled like the access-control case: visit the inner query only, leave the node as is.
        CompositeJoinQuery c = (CompositeJoinQuery) query;
        if (c.getQuery() != null) {
          traverser.handleQuery(c.getQuery());
        }
        return query;
      }
      // The node's boost acts as a percentage: a running boost of 2 with a query boost of 50 gives
      // 2 * 50 / 100 = 1.
      boost = (boost * query.getBoost()) / 100f;
      return super.rewriteChildren(query, traverser);
    }
    finally {
      boost = previous;
    }
  }

  /**
   * True only for scope spans whose scope is exactly ".".
   */
  private boolean isFieldValueScope(Span span) {
    if (span instanceof ScopeSpan) {
      return ((ScopeSpan) span).getScope().equals(".");
    }
    return false;
  }

  /**
   * Disjunctions are flattened recursively, each branch keeping the same boost; term spans go to
   * the term highlighter and any other span kind goes to the span highlighter.
   */
  private void addSpan(String schemaFieldName, Span span, float boost) {
    if (span instanceof DisjunctionSpan) {
      for(Span s : ((DisjunctionSpan) span).getSpans()) {
        addSpan(schemaFieldName, s, boost);
      }
    }
    else if (isFieldValueScope(span)) {
      // field value scopes are not highlighted
    }
    else if (span instanceof TermSpan) {
      termScorer(schemaFieldName).add((TermSpan) span, boost);
    }
    else {
      spanScorer(schemaFieldName).add(span, boost);
    }
  }

  /**
   * Only phrase queries are recorded, and the query is returned unchanged, so this traversal
   * gathers spans without rewriting the tree.
   */
  public Query rewriteQuery(Query query) {
    if (query instanceof PhraseQuery) {
      handlePhraseQuery((PhraseQuery) query);
    }
    return query;
  }

  private void handlePhraseQuery(PhraseQuery query) {
    // An IOException while resolving the field or building spans drops only this phrase; the
    // traversal carries on.
    try {
      if (!query.isMatchAll()) {
        // Combines the inherited boost with this query's own percentage boost; a zero result skips
        // the phrase below.
        float queryBoost = (boost * query.getBoost()) / 100f;

        // Spans are keyed by the schema field's name, which is what getTerms compares against its
        // whitelist.
        String fieldName = schema.getSchema().resolveFieldName(query.getField());
        FieldDef field = schema.getField(fieldName);

        Phrase phrase = query.getPhrase();
        String schemaFieldName = field.getSchemaField().getName();
        // Only real-time or relevancy-enabled fields with a phrase and a non-zero boost get spans.
        if (phrase != null && queryBoost != 0f && (field.isRealTime() || field.isRelevancyEnabled())) {
          HighlightPhraseFactory factory = new HighlightPhraseFactory(registry, field, getLocale(), query);
          addSpan(schemaFieldName, factory.toSpan(phrase), queryBoost);
        }
      }
    }
    catch (IOException e) {
      // ignored
    }
  }

  /**
   * Span factory for highlighting that drops anchor filters and builds term spans with case
   * variants.
   */
  private static final class HighlightPhraseFactory extends SpanPhraseFactory {

    public HighlightPhraseFactory(QueryRegistry reg, FieldDef field, Locale locale, PhraseQuery query) {
      super(reg, field, locale, query);
    }

    /**
     * The anchor constraint is dropped and only the wrapped phrase is converted.
     */
    @Override
    public Span toSpan(String scope, AnchorFilter phrase, float boost) throws IOException {
      return toSpan(scope, phrase.getPhrase());
    }

    @Override
    public Span toTermSpan(String scope, SearchTerm term, float boost) throws IOException {
      CharSequence text = term.getText();
      // Protected terms are looked up with a "!." prefix in front of their text.
      if (term.containsAnnotation(TokenAnnotation.PROTECTED)) {
        StringBuilder buffer = new StringBuilder(text.length());
        buffer.append('!');
        buffer.append('.');
        buffer.append(text);
        text = buffer;
      }
      String searchTerm = text.toString();
      // Case-sensitive terms match only as written.
      if (term.containsAnnotation(TokenAnnotation.CASE_SENSITIVE)) {
        return new TermSpan(field.getSearchField(), searchTerm, boost);
      }
      else {
        // A lowercase term yields one span; "Lucene" yields a disjunction of "Lucene" and
        // "lucene", which addSpan splits into two term entries with equal boost.
        String lowerTerm = searchTerm.toLowerCase();
        if (searchTerm.equals(lowerTerm)) {
          return new TermSpan(field.getSearchField(), searchTerm, boost);
        }
        else {
          return new DisjunctionSpan(new TermSpan(field.getSearchField(), searchTerm, boost),
                                     new TermSpan(field.getSearchField(), lowerTerm, boost));
        }
      }
    }

  }

}
