/*
 * A float field expression that carries a ready-made query plus the field it targets; its value is
 * that query's score per document. It reports itself as non-constant and childless, so rewriting
 * children returns the same instance. valueOf builds one from a PhraseScore through
 * PhraseScoreFactory.toQuery, keeping the input's alias only when one was set. Equality ignoring
 * the alias compares the field by identity and the query by value, and hashCode uses only the
 * query, so instances that compare equal also hash equal.
 */
package com.bradato.lucene.document.fields;

import com.bradato.lucene.schema.FieldDef;
import com.bradato.lucene.search.query.BradatoQuery;
import com.bradato.lucene.search.query.converter.QueryRegistry;
import com.bradato.sdk.schema.Schema;
import com.bradato.sdk.schema.SchemaField;
import com.bradato.sdk.search.fields.FieldExpression;
import com.bradato.sdk.search.fields.PhraseScore;
import com.bradato.util.FieldExpressionHandler;
import com.bradato.util.ObjectUtils;

import java.io.IOException;
import java.util.Locale;

/**
 * A {@link FieldExpression} that calculates the document relevancy on the fly if requested.
 */
public class QueryScore extends FieldExpression {
    /**
     * May be null; isRealTime treats a null field as not real-time.
     */
    private final FieldDef field;
    private final BradatoQuery query;

    public QueryScore(FieldDef field, BradatoQuery query, String alias) {
        super(alias);
        this.field= field;
        this.query= query;
    }

    @Override
    public boolean isConstant() {
        return false;
    }

    @Override
    public boolean hasChildren() {
        return false;
    }

    @Override
    public FieldExpression rewriteChildren(FieldExpressionHandler handler) {
        return this;
    }

    @Override
    public SchemaField.Type getType(Schema schema) {
        return SchemaField.Type.FLOAT;
    }

    public FieldDef getFieldInfo() {
        return field;
    }

    public boolean isRealTime() {
        return field != null && field.isRealTime();
    }

    public BradatoQuery getQuery() {
        return query;
    }

    @Override
    protected void toString(StringBuilder buffer, StringMode mode) {
        buffer.append("QUERYSCORE(").append(query).append(')');
    }

    @Override
    public boolean equalsIgnoreAlias(FieldExpression other) {
        if (other instanceof QueryScore) {
            QueryScore o= (QueryScore) other;
            // The field is compared by reference, so two distinct FieldDef objects for the same
            // name make the expressions unequal.
            return field == o.field && ObjectUtils.equals(query, o.query);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Only the query is hashed, which stays consistent with equalsIgnoreAlias because equal
        // instances always have equal queries.
        return ObjectUtils.hashCode(query);
    }

    public static QueryScore valueOf(QueryRegistry registry, PhraseScore input, Locale locale) throws IOException{
        FieldDef field= registry.getField(input.getFieldName());
        BradatoQuery query= PhraseScoreFactory.toQuery(registry, field, input, locale);
        // Without an explicit alias on the input, the alias is null.
        String alias= input.containsAlias() ? input.getAlias() : null;
        return new QueryScore(field, query, alias);
    }
}
