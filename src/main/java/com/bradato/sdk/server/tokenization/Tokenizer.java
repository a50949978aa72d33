package com.bradato.sdk.server.tokenization;

import com.bradato.sdk.BradatoException;
import com.bradato.sdk.schema.SchemaField;
import com.bradato.sdk.token.TokenList;

import java.util.Locale;

/**
 * Splits text into tokens. A tokenizer may hand the work to another one chosen by field and
 * locale, for indexing or for queries.
 */
public interface Tokenizer {

    /**
     * @param field the field the text belongs to, or null
     * @param locale the locale of the text, or null for the default
     */
    TokenList tokenize(SchemaField field, Locale locale, String text) throws BradatoException;

    /**
     * @return the tokenizer to use for the field's values in the locale (possibly this one)
     */
    Tokenizer getIngestTokenizer(SchemaField field, Locale locale) throws BradatoException;

    /**
     * @return the tokenizer to use for queries of the field in the locale (possibly this one)
     */
    Tokenizer getQueryTokenizer(SchemaField field, Locale locale) throws BradatoException;
}
