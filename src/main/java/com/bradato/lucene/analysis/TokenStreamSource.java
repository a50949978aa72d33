package com.bradato.lucene.analysis;

import com.bradato.lucene.index.document.TokenStreamField;

import org.apache.lucene.analysis.TokenStream;

/**
 * A source of token streams. Applies index-time normalization to the stream if configured for the
 * field.
 */
public abstract class TokenStreamSource<T extends TokenStream> {

  /**
   * The unfiltered stream, before any per-field normalization.
   */
  protected abstract TokenStream _getbase();

  public abstract TokenStream get(TokenStreamField field);
}
