package com.bradato.lucene.analysis;

import org.apache.lucene.util.Attribute;

/**
 * Token attribute carrying the token type and the flags that decide how later filters treat a
 * token: case sensitive and protected terms are not lowercased, and only standard terms get
 * prefix wildcard tokens.
 */
public interface TokenFlags extends Attribute {

  TokenType getTokenType();

  void setTokenType(TokenType type);

  /**
   * Clears the flags, leaving an ordinary term, and returns this attribute.
   */
  TokenFlags clearFlags();

  /**
   * A case sensitive term is not lowercased but still counts as a standard term.
   */
  void setCaseSensitive();

  /**
   * A protected term is neither lowercased nor a standard term.
   */
  void setProtected();

  /**
   * Marks a scope start or end token.
   */
  void setTermScope();

  /**
   * Marks a generated prefix wildcard token.
   */
  void setWildcard();

  void setScopeDepth(int depth);

  /**
   * True when the term may be lowercased.
   */
  boolean isLowerCase();

  /**
   * True for an ordinary term as the source produced it, not a scope, protected or wildcard
   * token.
   */
  boolean isStandardTerm();
}
