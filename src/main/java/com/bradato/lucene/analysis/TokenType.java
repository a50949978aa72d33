package com.bradato.lucene.analysis;

/**
 * The kind of token a stream produces, carried by {@link TokenFlags}.
 */
public enum TokenType {
  /** An ordinary term. */
  TERM,
  /** Marks where a scope starts; the term text is the scope name. */
  SCOPE_START,
  /** Marks where a scope ends; the term text is the scope name. */
  SCOPE_END,
  /** A term made of parts, such as "e-mail", that is also indexed part by part. */
  MULTIPART
}
