package com.bradato.platform.tokenizer;

import com.bradato.sdk.server.tokenization.Tokenizer;

/**
 * Finds tokenizers by name.
 */
public interface TokenizerRepository {

  /**
   * @return the named tokenizer
   * @throws RuntimeException if the tokenizer cannot be built
   */
  Tokenizer getTokenizer(String name);

  /** @return true if a tokenizer of that name is known */
  boolean isTokenizerRegistered(String name);
}
