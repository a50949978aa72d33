/*
 * Supplies the MatchingFields virtual field, which names the parts of the query that matched each
 * result. createArgument walks the query once with a handler that groups subqueries under labels,
 * taken either from a named query parameter or from the field each phrase or facet query targets.
 * For each label it registers an internal MatchingField plus a FilterDocsProducer per subquery,
 * and joins the per-label arguments with UnionArgument; a MatchingField emits its label when any
 * of its filters reported true. With no query or no labels the result is a constant null string,
 * and eval on a single document also yields null.
 */
package com.bradato.lucene.document.virtual;

import com.bradato.lucene.document.DocumentBuilder;
import com.bradato.lucene.document.DocumentContext;
import com.bradato.lucene.document.FieldArgument;
import com.bradato.lucene.document.FieldExpressionFactory;
import com.bradato.lucene.document.UnionArgument;
import com.bradato.lucene.document.buffer.FieldBuffer;
import com.bradato.lucene.document.cache.BooleanField;
import com.bradato.lucene.document.constant.ConstantArgument;
import com.bradato.lucene.document.constant.NullValue;
import com.bradato.lucene.document.fields.FilterDocsProducer;
import com.bradato.lucene.schema.FieldType;
import com.bradato.lucene.search.QuerySearcher;
import com.bradato.lucene.util.Flushable;
import com.bradato.sdk.search.fields.MatchingFields;
import com.bradato.sdk.search.query.BooleanNotQuery;
import com.bradato.sdk.search.query.FacetQuery;
import com.bradato.sdk.search.query.PhraseQuery;
import com.bradato.sdk.search.query.Query;
import com.bradato.sdk.search.query.phrase.Phrase;
import com.bradato.sdk.search.query.phrase.SearchTerm;
import com.bradato.util.query.PhraseHandler;
import com.bradato.util.query.QueryHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.lucene.store.DataInput;
import org.apache.lucene.store.DataOutput;

public class MatchingFieldsFactory extends FieldExpressionFactory<MatchingFields> {

    @Override
    public FieldBuffer eval(DocumentContext context, final MatchingFields input)
        throws IOException {
        return new NullValue();
    }

    /**
     * A label on the expression selects tagging by that query parameter; otherwise labels are
     * field names, and an unnamed field resolves to the schema's default search field.
     */
    private MatchingFieldsContext getContext(final DocumentBuilder context, final MatchingFields input) {
        final String label = input.getLabel();
        if (label != null) {
            return new MatchingQueryHandler(label);
        }
        return new MatchingFieldsHandler(context.getSchema().getDefaultSearchField());
    }

    @Override
    public FieldArgument createArgument(final DocumentBuilder context, final MatchingFields input)
        throws IOException {

        final Query query = context.getQuery();
        FieldArgument result = null;

        if (query != null) {

            final MatchingFieldsContext state = getContext(context, input);
            // Traversal fills the handler's labels map; the returned query is not used.
            state.handleQuery(query);

            final QuerySearcher searcher = context.getSearcher();

            // LinkedHashMap keeps labels in first-seen order, so the union follows that order. All
            // of a label's subqueries feed the same field id, so a document matching any of them
            // sets that label's flag.
            for (final Map.Entry<String, List<Query>> entry : state.labels.entrySet()) {
                final MatchingField arg = new MatchingField(entry.getKey());
                final String fieldId = context.registerInternalField(arg);
                for (final Query term : entry.getValue()) {
                    context.register(FilterDocsProducer.valueOf(searcher, fieldId, searcher.convert(term)));
                }
                result = (result != null) ? new UnionArgument(result, arg) : arg;
            }
        }
        return (result != null) ? result : new ConstantArgument(new NullValue(FieldType.STRING));
    }

    /**
     * Shared by both traversals: groups queries by label, creating each list on first use.
     */
    private abstract static class MatchingFieldsContext implements QueryHandler{

        final Map<String, List<Query>> labels =
            new LinkedHashMap<>();

        public void addQuery(final String label, final Query query) {
            List<Query> terms = labels.get(label);
            if (terms == null) {
                terms = new ArrayList<>();
                labels.put(label, terms);
            }
            terms.add(query);
        }
    }

    private static class MatchingQueryHandler extends MatchingFieldsContext {

        private final String param;

        public MatchingQueryHandler(final String param) {
            this.param = param;
        }

        @Override
        public Query handleQuery(final Query query) {
            // Records a node under its parameter value when present and always recurses, so nested
            // labelled queries are recorded as well; a parent and a child with the same label both
            // go into one list.
            if (query != null) {
                final String label = query.getParameter(param, (String) null);
                if (label != null) {
                    addQuery(label, query);
                }
                query.rewriteChildren(this);
                return query;
            }
            return null;
        }
    }

    private static class MatchingFieldsHandler extends MatchingFieldsContext
        implements PhraseHandler {

        private final String defaultSearchField;
        /**
         * True while inside an odd number of BooleanNotQuery levels; negated phrase and facet
         * queries are then not recorded.
         */
        private boolean exclude = false;

        public MatchingFieldsHandler(final String defaultSearchField) {
            this.defaultSearchField = defaultSearchField;
        }

        private String resolveField(final String field) {
            return (field == null) ? defaultSearchField : field;
        }

        /**
         * Inside a query on the .fields pseudo-field, each plain search term becomes a label named
         * by its text, tied to a .fields phrase query for that term alone.
         */
        @Override
        public Phrase handlePhrase(final Phrase phrase) {
            if (phrase instanceof SearchTerm) {
                SearchTerm term = (SearchTerm) phrase;
                addQuery(term.getText(), new PhraseQuery(".fields", term));
            }
            return phrase;
        }

        /**
         * A .fields phrase query is split term by term, a match-all phrase query is ignored, and
         * any other phrase query is recorded under its resolved field without visiting its
         * children. For NOT(title:x), exclude is true while the child is visited, so title:x is
         * skipped; it is restored afterwards so siblings are handled normally, and
         * NOT(NOT(title:x)) records it again.
         */
        @Override
        public Query handleQuery(final Query query) {
            if (query == null) {
                return null;
            } else if ((query instanceof PhraseQuery) && !exclude) {
                final PhraseQuery p = (PhraseQuery) query;
                final String field = resolveField(p.getField());
                if (".fields".equals(field)) {
                    if (p.getPhrase() != null) {
                        p.getPhrase().rewrite(this);
                    }
                    return query;
                } else if (p.isMatchAll()) {
                     return query;
                }
                addQuery(field, query);
                return query;
            } else if ((query instanceof FacetQuery) && !exclude) {
                final FacetQuery q = (FacetQuery) query;
                addQuery(resolveField(q.getField()), q);
                return query;
            } else if (query instanceof BooleanNotQuery) {
                final boolean previous = exclude;
                exclude = !exclude;
                query.rewriteChildren(this);
                exclude = previous;
                return query;
            }
            query.rewriteChildren(this);
            return query;
        }
    }

    /**
     * Per-label output: boolean values from the label's filters are OR-ed into conditionState, and
     * flush writes the label once if any was true, then clears the flag.
     */
    public final class MatchingField extends FieldArgument implements Flushable {

        private final String output;
        private boolean conditionState = false;

        public MatchingField(final String output) {
            this.output = output;
        }

        @Override
        public FieldType getType() {
            return FieldType.STRING;
        }

        @Override
        public final boolean isScalar() {
            return true;
        }

        @Override
        public final Flushable scalarSink() {
            return this;
        }

        @Override
        public final Flushable aggregateSink() {
            return null;
        }


        @Override
        public void addBoolean(int i, boolean value) throws IOException {
            // OR-ing means several subqueries matching one document still produce a single label.
            conditionState |= value;
        }

        @Override
        public void flush() throws IOException {
            if (conditionState) {
                sink.addString(sinkId, output);
            }
            conditionState = false;
        }

        @Override
        public void saveState(final DataOutput output) throws IOException {
            // Clearing after saving means a later local flush does not emit the same state again;
            // addState ORs restored state into the current flag.
            BooleanField.writeBoolean(output, conditionState);
            conditionState = false;
        }

        @Override
        public void addState(final DataInput input) throws IOException {
            addBoolean(0, BooleanField.readBoolean(input));
        }

        @Override
        public void reset() {
            conditionState = false;
        }

    }
}
