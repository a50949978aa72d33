package com.bradato.sdk.token;

import java.io.Serializable;
import java.util.EnumSet;
import java.util.Set;

/**
 * A token of tokenized text: its text, where it was found in the text and its annotations. A token
 * may instead mark the start or the end of a scope, a named span of tokens, in which case its text is
 * the scope's name. A token's hash code is that of its text.
 */
public class Token implements CharSequence, Serializable {

  private static final long serialVersionUID = 1L;

  /**
   * Only WORD tokens are plain tokens; the other two kinds mark scopes and carry the scope name as
   * text.
   */
  private static final int WORD = 0;
  private static final int SCOPE_START = 1;
  private static final int SCOPE_END = 2;

  private final String text;
  private final int kind;
  private int startOffset;
  private int endOffset;
  private EnumSet<TokenAnnotation> annotations;

  /**
   * A token with offsets into the tokenized text; a token made up by the tokenizer, such as a
   * synonym, may have an end offset not above its start offset.
   */
  public Token(String text, int startOffset, int endOffset) {
    this(text, WORD, startOffset, endOffset);
  }

  /**
   * A token without offsets.
   */
  public Token(String text) {
    this(text, WORD, 0, 0);
  }

  /**
   * Every token is built here, so text is never null and equals, hashCode, length and toString
   * need no null checks.
   */
  private Token(String text, int kind, int startOffset, int endOffset) {
    if (text == null) {
      throw new IllegalArgumentException("Token text must not be null");
    }
    this.text = text;
    this.kind = kind;
    this.startOffset = startOffset;
    this.endOffset = endOffset;
  }

  /**
   * A token that opens the named scope at the offset.
   */
  public static Token scopeStart(String name, int offset) {
    // Start and end offset are equal, so hasOffsets() is false for scope tokens.
    return new Token(name, SCOPE_START, offset, offset);
  }

  /**
   * A token that closes the named scope at the offset.
   */
  public static Token scopeEnd(String name, int offset) {
    return new Token(name, SCOPE_END, offset, offset);
  }

  public String getText() {
    return text;
  }

  public int getStartOffset() {
    return startOffset;
  }

  public int getEndOffset() {
    return endOffset;
  }

  public void setOffsets(int startOffset, int endOffset) {
    this.startOffset = startOffset;
    this.endOffset = endOffset;
  }

  /**
   * Returns true if the token has a span of text: its end offset is above its start offset.
   */
  public boolean hasOffsets() {
    // Also false for Token(String), whose offsets are both 0, and for a start above the end.
    return endOffset > startOffset;
  }

  public boolean isScopeStart() {
    return kind == SCOPE_START;
  }

  public boolean isScopeEnd() {
    return kind == SCOPE_END;
  }

  public boolean isScope() {
    return kind != WORD;
  }

  public boolean containsAnnotation(TokenAnnotation annotation) {
    return annotations != null && annotations.contains(annotation);
  }

  public Token addAnnotation(TokenAnnotation annotation) {
    if (annotations == null) {
      // Created on first use, so a token that never gets an annotation keeps no set.
      annotations = EnumSet.noneOf(TokenAnnotation.class);
    }
    annotations.add(annotation);
    return this;
  }

  public Token removeAnnotation(TokenAnnotation annotation) {
    if (annotations != null) {
      annotations.remove(annotation);
    }
    return this;
  }

  /**
   * A copy of the token's annotations.
   */
  public Set<TokenAnnotation> getAnnotations() {
    return annotations == null ? EnumSet.noneOf(TokenAnnotation.class) : EnumSet.copyOf(annotations);
  }

  @Override
  public int length() {
    return text.length();
  }

  @Override
  public char charAt(int index) {
    return text.charAt(index);
  }

  @Override
  public CharSequence subSequence(int start, int end) {
    return text.subSequence(start, end);
  }

  @Override
  public boolean equals(Object other) {
    if (other instanceof Token) {
      Token o = (Token) other;
      // Annotations are compared as copies, so a token with no set equals one whose set
      // removeAnnotation emptied; a word and a scope token with the same text and offsets differ
      // by kind.
      return text.equals(o.text) && kind == o.kind && startOffset == o.startOffset && endOffset == o.endOffset
          && getAnnotations().equals(o.getAnnotations());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Uses only the final text, so setOffsets and annotation changes never move a token within a
    // hash set; equal tokens always have equal text.
    return text.hashCode();
  }

  @Override
  public String toString() {
    return text;
  }
}
