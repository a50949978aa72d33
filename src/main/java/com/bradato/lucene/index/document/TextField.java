package com.bradato.lucene.index.document;

import com.bradato.lucene.analysis.PrefixWildcardFilter;
import com.bradato.lucene.analysis.TokenStreamFactory;
import com.bradato.lucene.analysis.TokenStreamSource;
import com.bradato.lucene.schema.FieldDef;
import com.bradato.sdk.esb.ProcessingResult;
import com.bradato.sdk.ingest.IngestFieldValue;

import java.io.IOException;
import java.util.Locale;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;

/**
 * A field type for a single indexed text value.
 */
public final class TextField extends TokenStreamField {
    private final IngestFieldValue value;
    private final Locale locale;
    private final ProcessingResult result;

    /**
     * @param doc The document in which the field is contained.
     * @param field The definition of the Lucene field being indexed
     * @param locale The locale used when the value has none.
     * @param value The value for the field.
     */
    public TextField(Indexable doc, FieldDef field, Locale locale, IngestFieldValue value) {
        super(field.getSearchField(), field.getProperties(), doc.isStoreTermVector());
        this.value = value;
        // The locale of the value, if it has one, takes precedence over the field's locale.
        this.locale = value.getLocale() != null ? value.getLocale() : locale;
        result = doc.getProcessingResult();
    }

    @Override
    public String toString() {
        return "TextField(" + name() + ":" + value.getValue() + ")";
    }

    @Override
    public String getScopeName() {
        return null;
    }

    @Override
    public ProcessingResult getProcessingResult() {
        return result;
    }

    @Override
    public TokenStream tokenStream(Analyzer analyzer, TokenStream reuse) throws IOException {
        TokenStreamSource source = TokenStreamFactory.getTokenStream(result, properties.getTokenizer(), properties, locale, value);
        TokenStream stream = source.get(this);
        // Prefix and wildcard handling wraps the analyzed stream as the field properties require.
        return PrefixWildcardFilter.wrap(stream, properties);
    }
}
