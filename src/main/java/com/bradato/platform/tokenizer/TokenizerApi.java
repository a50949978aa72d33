package com.bradato.platform.tokenizer;

import com.bradato.sdk.BradatoException;
import com.bradato.sdk.client.exposedapi.ExposedApi;
import com.bradato.sdk.schema.SchemaField;
import com.bradato.sdk.token.TokenList;

import java.util.Locale;

/**
 * The tokenizing service: splits text into tokens the way the index does for a field.
 */
public interface TokenizerApi extends ExposedApi {

  /**
   * @param field the field the text belongs to, or null for the default tokenizer
   * @param locale the locale of the text, or null for the default
   */
  TokenList tokenize(SchemaField field, Locale locale, String text) throws BradatoException;
}
