package com.bradato.sdk.token;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One position of a {@link TokenList}: the tokens that share it (the first one is the main token,
 * others are alternatives such as synonyms), the scope tokens that open before it and those that
 * close after it, and how many positions it lies after the previous one.
 */
public class Position implements Serializable {

  private static final long serialVersionUID = 1L;

  /**
   * Initial capacity 1, since a position usually holds a single token.
   */
  private final List<Token> tokens = new ArrayList<Token>(1);
  /**
   * prefix and postfix are created on the first startScope or endScope; null means no scopes.
   */
  private List<Token> prefix;
  private List<Token> postfix;
  /**
   * 1 means directly after the previous position; e.g. 3 means two positions were skipped.
   */
  private int increment = 1;

  public Position() {
  }

  public Position(Token token) {
    tokens.add(token);
  }

  /**
   * Adds a token at this position; the first token added is the main one.
   */
  public Position add(Token token) {
    tokens.add(token);
    return this;
  }

  /**
   * The main token, or null when the position has none.
   */
  public Token get() {
    // An empty position gives null rather than throwing.
    return tokens.isEmpty() ? null : tokens.get(0);
  }

  public List<Token> getTokens() {
    return Collections.unmodifiableList(tokens);
  }

  /**
   * How many positions this one lies after the previous one: 1 unless tokens were dropped between
   * them.
   */
  public int getIncrement() {
    return increment;
  }

  public void setIncrement(int increment) {
    this.increment = increment;
  }

  /**
   * The lowest start offset of the tokens that have offsets, else that of the main token.
   */
  public int getStartOffset() {
    // -1 marks that no token with offsets has been seen yet.
    int result = -1;
    for (Token t : tokens) {
      if (t.hasOffsets() && (result < 0 || t.getStartOffset() < result)) {
        result = t.getStartOffset();
      }
    }
    // Falls back to the main token's offset, or 0 when there are no tokens at all.
    return result >= 0 ? result : (tokens.isEmpty() ? 0 : tokens.get(0).getStartOffset());
  }

  /**
   * The highest end offset of the tokens that have offsets, else that of the main token.
   */
  public int getEndOffset() {
    int result = -1;
    for (Token t : tokens) {
      if (t.hasOffsets() && t.getEndOffset() > result) {
        result = t.getEndOffset();
      }
    }
    return result >= 0 ? result : (tokens.isEmpty() ? 0 : tokens.get(0).getEndOffset());
  }

  /**
   * Returns true unless the main token is marked {@link TokenAnnotation#NOT_INDEXED}.
   */
  public boolean isIndexed() {
    Token t = get();
    // A position with no tokens counts as not indexed.
    return t != null && !t.containsAnnotation(TokenAnnotation.NOT_INDEXED);
  }

  /**
   * Opens the named scope just before this position.
   */
  public void startScope(String name) {
    if (prefix == null) {
      prefix = new ArrayList<Token>(2);
    }
    // The scope start takes the current start offset, so add the tokens before opening scopes.
    prefix.add(Token.scopeStart(name, getStartOffset()));
  }

  /**
   * Closes the named scope just after this position.
   */
  public void endScope(String name) {
    if (postfix == null) {
      postfix = new ArrayList<Token>(2);
    }
    // The scope end takes the current end offset, so add the tokens before closing scopes.
    postfix.add(Token.scopeEnd(name, getEndOffset()));
  }

  /**
   * The scope tokens before this position, or null when there are none.
   */
  public ScopeInfo getScopePrefix() {
    return prefix == null || prefix.isEmpty() ? null : new ScopeInfo(prefix);
  }

  /**
   * The scope tokens after this position, or null when there are none.
   */
  public ScopeInfo getScopePostfix() {
    return postfix == null || postfix.isEmpty() ? null : new ScopeInfo(postfix);
  }

  List<Token> prefixTokens() {
    // These package-private views return the live lists, unlike getTokens.
    return prefix == null ? Collections.<Token>emptyList() : prefix;
  }

  List<Token> postfixTokens() {
    return postfix == null ? Collections.<Token>emptyList() : postfix;
  }

  List<Token> wordTokens() {
    // Returns the live list, so changes made through it change this position.
    return tokens;
  }

  @Override
  public String toString() {
    return tokens.toString();
  }
}
