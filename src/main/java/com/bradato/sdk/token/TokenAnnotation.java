package com.bradato.sdk.token;

/**
 * Marks that change how a token is indexed.
 */
public enum TokenAnnotation {
  /** The token is one part of a word that was split, e.g. "e" and "mail" of "e-mail". */
  MULTIPART,
  /** The token is indexed with its case kept. */
  CASE_SENSITIVE,
  /** The token is indexed as is, kept apart from normal terms and never changed. */
  PROTECTED,
  /** The token only holds a place and is not indexed. */
  NOT_INDEXED
}
