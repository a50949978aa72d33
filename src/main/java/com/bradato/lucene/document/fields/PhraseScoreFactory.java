/*
 * Builds a per-document float score for a phrase on one field. createArgument looks the field up
 * in the searcher's query registry and builds a query with toQuery. It wraps that query in a
 * QueryScore and hands it to QueryScoreProducer, which returns the float argument. toQuery returns
 * a non-matching query when the field is not tokenized or no phrase is given; otherwise it
 * converts a PhraseQuery with the private converter. eval yields only a null float.
 */
package com.bradato.lucene.document.fields;

import com.bradato.lucene.document.DocumentBuilder;
import com.bradato.lucene.document.DocumentContext;
import com.bradato.lucene.document.FieldArgument;
import com.bradato.lucene.document.FieldExpressionFactory;
import com.bradato.lucene.document.buffer.FieldBuffer;
import com.bradato.lucene.document.constant.NullValue;
import com.bradato.lucene.schema.FieldDef;
import com.bradato.lucene.schema.FieldType;
import com.bradato.lucene.search.query.BradatoQuery;
import com.bradato.lucene.search.query.NonMatchingQuery;
import com.bradato.lucene.search.query.converter.QueryRegistry;
import com.bradato.lucene.search.spans.PhraseQueryFactory;
import com.bradato.sdk.search.fields.PhraseScore;
import com.bradato.sdk.search.query.PhraseQuery;

import java.io.IOException;
import java.util.Locale;

/**
 * Factory for {@link PhraseScore}.
 */
public class PhraseScoreFactory extends FieldExpressionFactory<PhraseScore> {
    /**
     * One converter instance is shared by every call to toQuery.
     */
    private static final PhraseScoreQueryFactory converter= new PhraseScoreQueryFactory();

    @Override
    public FieldBuffer eval(DocumentContext context, PhraseScore input) throws IOException {
        // this class should always be rewritten
        return new NullValue(FieldType.FLOAT);
    }

    @Override
    public FieldArgument createArgument(DocumentBuilder context, PhraseScore input) throws IOException {
        QueryRegistry registry=context.getSearcher().getQueryRegistry();
        FieldDef field= registry.getField(input.getFieldName());
        BradatoQuery query= toQuery(registry,field,input,context.getLocale());
        // The QueryScore is built without an alias; QueryScoreProducer creates and registers the
        // weight and returns the float argument filled per document.
        return QueryScoreProducer.createArgument(context, new QueryScore(field, query, null));
    }

    public static BradatoQuery toQuery(QueryRegistry registry, FieldDef field, PhraseScore input, Locale locale) throws IOException{
        // Precondition: field must be non-null, because it is dereferenced before any other check.
        if(!field.isTokenized() || input.getPhrase()==null){
            return NonMatchingQuery.getInstance();
        }else{
            PhraseQuery query=new PhraseQuery(input.getFieldName(), input.getPhrase());
            // The score mode of the input carries over to the query being converted.
            query.setScoreMode(input.getScoreMode());
            // Boost 1.0 passes through unchanged, since getBoost below returns its argument as is.
            return converter.convert(registry, query, locale, 1.0F);
        }
    }

    /**
     * Converter whose overrides keep the converted query without further wrapping and leave the
     * boost as given.
     */
    private static class PhraseScoreQueryFactory extends PhraseQueryFactory {
        @Override
        protected BradatoQuery apply(QueryRegistry registry, FieldDef fieldInfo, BradatoQuery query) {
            return query;
        }

        @Override
        protected float getBoost(FieldDef field, float boost) {
            return boost;
        }
    }
}
