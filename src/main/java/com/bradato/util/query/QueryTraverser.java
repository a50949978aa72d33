package com.bradato.util.query;

import com.bradato.sdk.search.QueryRequest;
import com.bradato.sdk.search.fields.FieldExpression;
import com.bradato.sdk.search.fields.PhraseMatch;
import com.bradato.sdk.search.fields.PhraseScore;
import com.bradato.sdk.search.query.PhraseQuery;
import com.bradato.sdk.search.query.Query;
import com.bradato.util.FieldExpressionHandler;

import java.util.List;
import java.util.Locale;

/**
 * Walks a whole query tree. {@link #handleQuery(Query)} first lets the node rewrite its children
 * with this traverser ({@link #rewriteChildren(Query, QueryHandler)}), then rewrites the node
 * itself ({@link #rewriteQuery(Query)}). Subclasses override either step; the default leaves the
 * tree unchanged.
 */
public class QueryTraverser implements QueryHandler {

    /**
     * Null until set; rewriteAll replaces it only for the length of one walk.
     */
    private Locale locale;

    /**
     * The locale of the request being walked, or the default locale when none is given.
     */
    public Locale getLocale() {
        return locale;
    }

    public void setDefaultLocale(Locale locale) {
        this.locale = locale;
    }

    @Override
    public Query handleQuery(Query query) {
        if (query == null) {
            return null;
        }
        // Children are rewritten through this traverser, not a bare handler, so subclass overrides
        // apply at every depth.
        Query result = rewriteChildren(query, this);
        // When the children give null, the node's own rewrite step is skipped and null is
        // returned.
        return (result != null) ? rewriteQuery(result) : null;
    }

    /**
     * Rewrites the children of the query with the given handler.
     */
    protected Query rewriteChildren(Query query, QueryHandler handler) {
        return query.rewriteChildren(handler);
    }

    /**
     * Rewrites one node after its children; returns the query unchanged by default.
     */
    protected Query rewriteQuery(Query query) {
        return query;
    }

    public Query rewrite(Query query) {
        return handleQuery(query);
    }

    /**
     * Walks a field expression and visits, as phrase queries, the phrases its phrase scores and
     * phrase matches search for. The expression itself is returned unchanged.
     */
    public FieldExpression rewrite(FieldExpression field) {
        // A fresh visitor each call. The phrase queries it builds go through handleQuery and their
        // results are ignored, so only what the traverser does along the way counts.
        return (field != null) ? new PhraseVisitor().handleFieldExpression(field) : null;
    }

    /**
     * Rewrites the parts of the request that restrict its matches: the query and its filters.
     * Filters rewritten to null are dropped. The request's locale, when set, is the locale for the
     * walk.
     */
    public void rewriteAll(QueryRequest request) {
        // Restored in finally, so a request's locale never outlasts its walk, even when a rewrite
        // throws.
        Locale previous = locale;
        if (request.getLocale() != null) {
            locale = request.getLocale();
        }
        try {
            request.setQuery(rewrite(request.getQuery()));
            List<Query> filters = request.getFilters();
            if (filters != null) {
                // The filter list is changed in place, so it must be modifiable.
                for (int i = 0; i < filters.size(); i++) {
                    Query filter = rewrite(filters.get(i));
                    if (filter != null) {
                        filters.set(i, filter);
                    } else {
                        // The index steps back so the filter that shifts into slot i is not
                        // skipped.
                        filters.remove(i--);
                    }
                }
            }
        } finally {
            locale = previous;
        }
    }

    private final class PhraseVisitor extends FieldExpressionHandler {
        @Override
        public FieldExpression handleFieldExpression(FieldExpression field) {
            if (field instanceof PhraseScore) {
                PhraseScore p = (PhraseScore) field;
                if (p.getPhrase() != null) {
                    handleQuery(new PhraseQuery(p.getFieldName(), p.getPhrase()));
                }
            } else if (field instanceof PhraseMatch) {
                PhraseMatch p = (PhraseMatch) field;
                if (p.getPhrase() != null) {
                    handleQuery(new PhraseQuery(p.getFieldName(), p.getPhrase()));
                }
            }
            // Children are walked for every kind of expression, so phrases nested inside others
            // are reached too.
            return field.rewriteChildren(this);
        }
    }
}
