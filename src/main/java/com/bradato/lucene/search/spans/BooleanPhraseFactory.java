/*
 * Translates a phrase tree into queries by recursive descent. toQuery(Phrase) converts the phrase
 * boost and dispatches on the concrete phrase type, and the OR, NEAR, NOT, anchor and scope-boost
 * handlers call back into it for their children. A handler may return null to mean the phrase
 * contributes nothing; getClauses drops those, and parents collapse to null or to a single clause.
 * Leaf terms are encoded by the FieldDef. Wildcard and regex automata are routed to match-all, a
 * single term, a prefix-code query on the wildcard field, or a general multi-term query. The
 * constructor fixes facet mode and score mode for the whole tree.
 */
package com.bradato.lucene.search.spans;

import com.bradato.lucene.LuceneUtils;
import com.bradato.lucene.schema.FieldDef;
import com.bradato.lucene.schema.FieldProperties;
import com.bradato.lucene.search.bool.BooleanScoreMode;
import com.bradato.lucene.search.bool.ConjunctionQuery;
import com.bradato.lucene.search.bool.DisjunctionQuery;
import com.bradato.lucene.search.bool.ExcludeQuery;
import com.bradato.lucene.search.query.BradatoQuery;
import com.bradato.lucene.search.query.NonMatchingQuery;
import com.bradato.lucene.search.query.converter.QueryRegistry;
import com.bradato.lucene.util.WildcardUtils;
import com.bradato.sdk.search.query.FacetQuery;
import com.bradato.sdk.search.query.PhraseQuery;
import com.bradato.sdk.search.query.phrase.AnchorFilter;
import com.bradato.sdk.search.query.phrase.FuzzyTerm;
import com.bradato.sdk.search.query.phrase.Phrase;
import com.bradato.sdk.search.query.phrase.PhraseNear;
import com.bradato.sdk.search.query.phrase.PhraseNot;
import com.bradato.sdk.search.query.phrase.PhraseOr;
import com.bradato.sdk.search.query.phrase.RegexTerm;
import com.bradato.sdk.search.query.phrase.ScopeBoost;
import com.bradato.sdk.search.query.phrase.ScopeTerm;
import com.bradato.sdk.search.query.phrase.SearchTerm;
import com.bradato.sdk.search.query.phrase.TermRange;
import com.bradato.sdk.search.query.phrase.WildcardTerm;
import com.bradato.sdk.search.relevancy.ScoreMode;
import com.bradato.sdk.token.TokenAnnotation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.lucene.util.BytesRef;
import org.apache.lucene.util.automaton.Automata;
import org.apache.lucene.util.automaton.CompiledAutomaton;
import org.apache.lucene.util.automaton.Operations;

/**
 * Creates Lucene queries from Bradato phrase queries.
 */
public class BooleanPhraseFactory extends SpanQueryFactory {
    private final QueryRegistry reg;
    private final FieldDef field;
    private final Locale locale;
    private final int maxTerms;
    private final boolean facet;
    private final ScoreMode scoreMode;

    /**
     * Construct a new factory for the given query and field.
     *
     * @param reg             The registry to use to create sub-clauses
     * @param field           The field the query targets.
     * @param locale          The locale to use when normalizing terms
     * @param query           The query to convert
     */
    public BooleanPhraseFactory(QueryRegistry reg, FieldDef field, Locale locale, FacetQuery query) {
        this.reg = reg;
        this.field = field;
        this.locale = locale;
        // Facet queries search the facet field, disable wildcard prefix codes and always score
        // constantly.
        this.facet = true;
        // Caps how many terms a fuzzy term may expand to; the default is 50.
        this.maxTerms = query.getParameter("fuzzy.maxTerms", 50);
        this.scoreMode = ScoreMode.CONSTANT;
    }

    /**
     * Construct a new factory for the given query and field.
     *
     * @param reg             The registry to use to create sub-clauses
     * @param field           The field the query targets.
     * @param locale          The locale to use when normalizing terms
     * @param query           The query to convert
     */
    public BooleanPhraseFactory(QueryRegistry reg, FieldDef field, Locale locale, PhraseQuery query) {
        this.reg = reg;
        this.field = field;
        this.locale = locale;
        this.facet = false;
        this.maxTerms = query.getParameter("fuzzy.maxTerms", 50);
        // A field without relevancy enabled ignores the requested score mode and scores
        // constantly.
        this.scoreMode = field.isRelevancyEnabled() ? query.getScoreMode() : ScoreMode.CONSTANT;
    }

    @Override
    public BradatoQuery toQuery(Phrase phrase) throws IOException {
        if(phrase == null) {
            // A null phrase never matches. The typed overloads may instead return null to mean the
            // phrase should be dropped by its parent.
            return NonMatchingQuery.getInstance();
        }

        float boost = LuceneUtils.toLuceneBoost(phrase.getBoost());

        if (phrase instanceof PhraseOr) {
            return toQuery((PhraseOr) phrase, boost);
        } else if (phrase instanceof PhraseNot) {
            return toQuery((PhraseNot) phrase, boost);
        } else if (phrase instanceof PhraseNear) {
            return toQuery((PhraseNear) phrase, boost);
        } else if (phrase instanceof AnchorFilter) {
            return toQuery((AnchorFilter) phrase, boost);
        } else if (phrase instanceof TermRange) {
            return toQuery((TermRange)phrase, boost);
        } else if(phrase instanceof SearchTerm) {
            return toQuery((SearchTerm)phrase, boost);
        } else if(phrase instanceof ScopeTerm) {
            return toQuery((ScopeTerm)phrase, boost);
        } else if(phrase instanceof FuzzyTerm) {
            return toQuery((FuzzyTerm)phrase, boost);
        } else if(phrase instanceof RegexTerm) {
            return toQuery((RegexTerm) phrase, boost);
        } else if (phrase instanceof WildcardTerm) {
            return toQuery((WildcardTerm)phrase, boost);
        } else if (phrase instanceof ScopeBoost) {
            return toQuery((ScopeBoost)phrase, boost);
        } else {
            // Phrase types not handled above are rejected.
            throw new IllegalArgumentException();
        }
    }

    /**
     * Multiplies into the boost the query already carries, so nested boosts compound: 2 inside 3
     * gives 6. Null passes through so dropped clauses stay dropped.
     */
    private BradatoQuery applyBoost(BradatoQuery query, float boost) {
        if (query == null) {
            return null;
        }
        query.setBoost(query.getBoost() * boost);
        return query;
    }

    public BradatoQuery toQuery(AnchorFilter phrase, float boost) throws IOException {
        return applyBoost(toQuery(phrase.getPhrase()), boost);
    }

    public BradatoQuery toQuery(ScopeBoost phrase, float boost) throws IOException {
        return applyBoost(toQuery(phrase.getPhrase()), boost);
    }

    public BradatoQuery toQuery(ScopeTerm term, float boost) {
        // Scope terms never match in this factory.
        return NonMatchingQuery.getInstance();
    }

    public BradatoQuery toQuery(PhraseNot phrase, float boost) throws IOException {
        BradatoQuery include = toQuery(phrase.getIncludePhrase());
        BradatoQuery exclude = toQuery(phrase.getExcludePhrase());

        // include is null when the included phrase converts to nothing; then the whole NOT is dropped.
        if (include == null) {
            return null;
        }

        if (exclude != null) {
            return applyBoost(new ExcludeQuery(include, exclude), boost);
        } else {
            return applyBoost(include, boost);
        }
    }

    public BradatoQuery toQuery(FuzzyTerm term, float boost) throws IOException {
        // Expansion is limited to maxTerms.
        return new MultiTermQuery(field.toSpan(term, locale, maxTerms, facet));
    }

    public BradatoQuery toQuery(RegexTerm term, float boost) throws IOException {
        return toAutomatonQuery(term.getText(), field.toSpan(term, locale, facet));
    }

    public BradatoQuery toQuery(WildcardTerm term, float boost) throws IOException {
        if (term.isMatchAll()) {
            // A match-all wildcard becomes a field-wide match-all query instead of enumerating
            // terms.
            return field.createMatchAllQuery(reg, boost);

        } else {
            return toAutomatonQuery(term.getText(), field.toSpan(term, locale, facet));
        }
    }

    public BradatoQuery toQuery(TermRange term, float boost) throws IOException {
        MultiTermSpan span = field.toSpan(term, locale, facet);
        // A range that the field turns into no span is treated as matching everything in the
        // field.
        return span != null ? new MultiTermQuery(span) : field.createMatchAllQuery(reg, boost);
    }

    /**
     * Converts each child and keeps only non-null results, so the list may be shorter than the
     * input or empty.
     */
    private List<BradatoQuery> getClauses(List<Phrase> terms) throws IOException {
        List<BradatoQuery> clauses = new ArrayList<BradatoQuery>(terms.size());

        for (Phrase term : terms) {
            BradatoQuery query = toQuery(term);

            if (query != null) {
                clauses.add(query);
            }
        }

        return clauses;
    }

    public BradatoQuery toQuery(PhraseOr phrase, float boost) throws IOException {
        List<Phrase> terms = phrase.getTerms();

        // A missing or empty term list never matches. A list whose children all convert to null
        // yields null, so the parent drops it. A single surviving clause is returned unwrapped,
        // without a disjunction around it.
        if (terms != null && terms.size() > 0) {
            List<BradatoQuery> clauses = getClauses(terms);

            if (clauses.size() == 0) {
                return null;
            } else if (clauses.size() == 1) {
                return applyBoost(clauses.get(0), boost);
            } else {
                return applyBoost(new DisjunctionQuery(clauses, BooleanScoreMode.DEFAULT), boost);
            }
        }

        return NonMatchingQuery.getInstance();
    }

    public BradatoQuery toQuery(PhraseNear phrase, float boost) throws IOException {
        List<Phrase> terms = phrase.getTerms();

        // Same collapsing rules as the OR case, but two or more clauses are combined as a
        // conjunction.
        if (terms != null && terms.size() > 0) {
            List<BradatoQuery> clauses = getClauses(terms);

            if (clauses.size() == 0) {
                return null;
            } else if (clauses.size() == 1) {
                return applyBoost(clauses.get(0), boost);
            } else {
                return applyBoost(new ConjunctionQuery(BooleanScoreMode.DEFAULT, clauses.toArray(new BradatoQuery[clauses.size()])), boost);
            }
        }

        return NonMatchingQuery.getInstance();
    }


    public BradatoQuery toQuery(SearchTerm term, float boost) throws IOException {
        // Tokens marked as not indexed yield null, so OR and NEAR parents simply omit them.
        if(term.containsAnnotation(TokenAnnotation.NOT_INDEXED)) {
            return null;

        } else {
            // Encodes the text for the facet or search field according to the mode fixed at
            // construction.
            BytesRef bytes = field.encodeTermBytes(term.getText(), term, locale, facet);
            return field.toQuery(getSearchField(), bytes, scoreMode);
        }
    }

    private String getSearchField() {
        return facet ? field.getFacetField() : field.getSearchField();
    }

    private BradatoQuery toAutomatonQuery(String text, AutomatonSpan span) throws IOException {
        // An automaton accepting everything becomes match-all. One accepting a single string is
        // searched as a plain term built from the original text. Anything else is tried as a
        // prefix code first.
        switch (span.compiled.type) {
        case ALL:
            return field.createMatchAllQuery(reg, span.boost());
        case SINGLE:
            return toQuery(new SearchTerm(text), span.boost());
        default:
            return prefixCode(span);
        }
    }

    private BradatoQuery prefixCode(AutomatonSpan span) {
        FieldProperties properties = field.getProperties();

        // A step of 0 disables the prefix-code path, so facet queries always fall through to the
        // general automaton query.
        int step = facet ? 0 : properties.wildcardStep;
        int maxLength = facet ? 0 : properties.wildcardMaxLength;
        String prefix = Operations.getCommonPrefix(span.compiled.automaton);

        int length = prefix.length();

        // Prefix codes are used only when the shared prefix is non-empty and shorter than
        // wildcardMaxLength. For example, with step 3, a prefix of length 4 gives offset 3.
        if (step > 0 && length < maxLength && length > 0) {
            int offset = (length / step) * step;
            CompiledAutomaton pc = new CompiledAutomaton(Operations.concatenate(Automata.makeString(prefix), Automata.makeAnyString()));

            // Proceeds only when the automaton accepts exactly the prefix followed by anything. An
            // automaton with further constraints after the prefix is sent to the general query
            // below.
            if (Operations.sameLanguage(span.compiled.automaton, pc.automaton)) {
                // The automaton is a pure prefix match
                if (length % step == 0) {
                    // Precise match on prefix code
                    return applyBoost(new TermQuery(field.getWildcardField(), WildcardUtils.prefixCode(new BytesRef(prefix), offset), scoreMode), span.boost());
                } else {
                    // Match any prefix code starting with the prefix
                    return new MultiTermQuery(new WildcardPrefixSpan(field.getWildcardField(), properties, prefix, offset + step, span.boost()));
                }
            }
        }

        // Otherwise do the normal case
        return new MultiTermQuery(span);
    }
}
