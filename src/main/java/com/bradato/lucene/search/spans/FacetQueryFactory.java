/*
 * Converts a facet query into an index query. When the field expression names a stored field with
 * faceting enabled, the term is matched against the indexed facet values with zero boost. That
 * result is then passed through the registry's field handling and zone. Otherwise the term becomes
 * a field-expression filter (an equality, range or regex comparison) applied over a match-all
 * query carrying the requested boost.
 */
package com.bradato.lucene.search.spans;

import com.bradato.lucene.schema.FieldDef;
import com.bradato.lucene.search.bool.ConjunctionBuilder;
import com.bradato.lucene.search.query.BradatoQuery;
import com.bradato.lucene.search.query.NonMatchingQuery;
import com.bradato.lucene.search.query.converter.QueryConverter;
import com.bradato.lucene.search.query.converter.QueryRegistry;
import com.bradato.sdk.BradatoIOException;
import com.bradato.sdk.error.SchemaError;
import com.bradato.sdk.search.fields.BooleanExpression;
import com.bradato.sdk.search.fields.Compare;
import com.bradato.sdk.search.fields.Constant;
import com.bradato.sdk.search.fields.FieldExpression;
import com.bradato.sdk.search.fields.RegexMatch;
import com.bradato.sdk.search.fields.StoredField;
import com.bradato.sdk.search.query.FacetQuery;
import com.bradato.sdk.search.query.phrase.PhraseTerm;
import com.bradato.sdk.search.query.phrase.RegexTerm;
import com.bradato.sdk.search.query.phrase.SearchTerm;
import com.bradato.sdk.search.query.phrase.TermRange;
import com.bradato.util.DateUtils;
import com.bradato.util.parser.FieldExpressionParsers;
import com.bradato.util.parser.StringParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FacetQueryFactory extends QueryConverter<FacetQuery> {

    @Override
    public BradatoQuery convert(QueryRegistry reg, FacetQuery query, Locale locale, float boost) throws IOException {

        FieldExpression field = FieldExpressionParsers.parse(query.getField());
        if (field instanceof StoredField) {
            FieldDef fieldDef = reg.getField(((StoredField) field).getFieldName());
            // Fields without faceting, like non-stored expressions, fall through to the filter
            // path below.
            if (fieldDef.isFacetEnabled()) {
                BooleanPhraseFactory factory = new BooleanPhraseFactory(reg, fieldDef, locale, query);
                BradatoQuery output = factory.toQuery(query.getTerm());
                // A null result means the term could not be turned into a facet query, and a query
                // matching nothing is returned instead.
                if (output != null) {
                    output.setBoost(0.0f);    // Don't boost
                    return reg.applyZone(fieldDef.getName(), query.getTerm(), apply(reg, fieldDef, output));
                }
                return NonMatchingQuery.getNotIndexed();
            }
        }
        // Capacity two, for one field filter and one query filter.
        ConjunctionBuilder builder = new ConjunctionBuilder(2);
        builder.addFieldFilter(toFieldExpression(field, query.getTerm()));
        builder.addQueryFilter(reg.getMatchAllDocsQuery(boost));
        return builder.getQuery();
    }

    /**
     * Returns null for null text, so a missing range bound adds no comparison. Text that reads as
     * a date becomes a UTC date constant, and anything else stays a string constant.
     */
    private static Constant parseTerm(String text) {
        if (text != null) {
            StringParser reader = StringParser.valueOf(text);
            if (reader.expect(StringParser.TokenType.DATE)) {
                return new Constant(reader.getDate(DateUtils.UTC));
            } else {
                return new Constant(text);
            }
        }
        return null;
    }

    private static FieldExpression toFieldExpression(FieldExpression input, PhraseTerm term) throws IOException {
        if (term instanceof SearchTerm) {
            return new Compare(Compare.Operator.EQ, input, parseTerm(((SearchTerm) term).getText()));
        } else if (term instanceof TermRange) {
            TermRange range = (TermRange) term;
            List<FieldExpression> b = new ArrayList<>();
            // Each bound is optional. An inclusive bound uses GE or LE, and an exclusive one uses
            // GT or LT.
            Constant lower = parseTerm(range.getLowerTerm());
            if (lower != null) {
                if (range.isIncludeLower()) {
                    b.add(new Compare(Compare.Operator.GE, input, lower));
                } else {
                    b.add(new Compare(Compare.Operator.GT, input, lower));
                }
            }
            Constant upper = parseTerm(range.getUpperTerm());
            if (upper != null) {
                if (range.isIncludeUpper()) {
                    b.add(new Compare(Compare.Operator.LE, input, upper));
                } else {
                    b.add(new Compare(Compare.Operator.LT, input, upper));
                }
            }
            // A single bound, e.g. only an inclusive lower 5, returns the GE comparison alone. Two
            // bounds are joined with AND.
            return (b.size() == 1) ? b.get(0) : new BooleanExpression(BooleanExpression.Operator.AND, b);
        } else if (term instanceof RegexTerm) {
            return new RegexMatch(input, ((RegexTerm) term).getText());
        } else {
            // Any other term type is rejected as unsupported on this field.
            throw new BradatoIOException(SchemaError.UNINDEXED_FIELD_ERROR, "Facet query not supported on field '%s': %s", input, term);
        }
    }
}
