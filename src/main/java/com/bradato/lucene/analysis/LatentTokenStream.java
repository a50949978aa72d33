/*
 * Tokenizes text once per reset and builds a filter chain for each field on demand. reset must run
 * before get: it stores the tokenizer, field, locale and offset cap, and opens the index stream
 * over the tokenizer's reader wrapping the text. get layers multi-part splitting, locale-aware
 * lowercasing when the field asks for it, offset capping and scope filtering set up for the target
 * field.
 */
package com.bradato.lucene.analysis;

import com.bradato.lucene.index.document.TokenStreamField;
import com.bradato.platform.tokenizer.StreamTokenizer;
import com.bradato.sdk.schema.SchemaField;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.Locale;

import org.apache.lucene.analysis.TokenStream;

/**
 * Synchronous source/filter for an encapsulated {@link Reader} with the
 * resulting set of tokens reconfigurable based on the field at which the
 * stream will be used.
 */
public final class LatentTokenStream extends TokenStreamSource<TokenStream> {

  private TokenStream stream;
  private int maxOffset;
  private SchemaField field;
  private Reader reader;
  private Locale locale;
  private StreamTokenizer tokenizer;

  @Override
  protected TokenStream _getbase() {
    // Each call builds a new splitter, but every splitter wraps the same underlying stream.
    return new MultiPartTokenFilter(stream);
  }

  @Override
  public TokenStream get(TokenStreamField field) {
    TokenStream result = _getbase();
    if (field.isIndexLowercase()) {
      result = new LowerCaseFilter(result, locale);
    }
    result = new MaxOffsetFilter(result, maxOffset);
    return new ScopeTokenFilter(result).reset(field);
  }

  public void reset(StreamTokenizer tokenizer, SchemaField field, Locale locale, String text, int maxOffset) throws IOException {
    this.field = field;
    this.tokenizer = tokenizer;
    this.locale = locale;
    reader = tokenizer.getReaderFactory().getReader(new StringReader(text));
    stream = tokenizer.getIndexStream(field, reader);
    this.maxOffset = maxOffset;
  }
}
