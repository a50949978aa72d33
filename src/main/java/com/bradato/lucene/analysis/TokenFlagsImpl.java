/*
 * Stores a token's type, a set of bit flags and a scope depth. The setters add bits, clearFlags
 * drops only the bits, and clear resets all three to an ordinary term at depth 0. copyTo, equals
 * and hashCode cover all three fields, so captured and restored token states carry them whole.
 */
package com.bradato.lucene.analysis;

import org.apache.lucene.util.AttributeImpl;
import org.apache.lucene.util.AttributeReflector;

/**
 * Default implementation of {@link TokenFlags}, found by Lucene's attribute factory by name.
 */
public final class TokenFlagsImpl extends AttributeImpl implements TokenFlags {
  /**
   * Separate powers of two, so each setter adds its own bit to flags.
   */
  private static final int CASE_SENSITIVE = 1;
  private static final int PROTECTED = 2;
  private static final int SCOPE = 4;
  private static final int WILDCARD = 8;

  private TokenType type = TokenType.TERM;
  private int flags = 0;
  private int scopeDepth = 0;

  @Override
  public TokenType getTokenType() {
    return type;
  }

  @Override
  public void setTokenType(final TokenType type) {
    this.type = type;
  }

  @Override
  public TokenFlags clearFlags() {
    flags = 0;
    return this;
  }

  @Override
  public void setCaseSensitive() {
    flags |= CASE_SENSITIVE;
  }

  @Override
  public void setProtected() {
    flags |= PROTECTED;
  }

  @Override
  public void setTermScope() {
    flags |= SCOPE;
  }

  @Override
  public void setWildcard() {
    flags |= WILDCARD;
  }

  @Override
  public void setScopeDepth(final int depth) {
    this.scopeDepth = depth;
  }

  @Override
  public boolean isLowerCase() {
    // Any one of the four bits blocks lowercasing: flags of 1, case sensitive alone, give false.
    return (flags & (CASE_SENSITIVE | PROTECTED | SCOPE | WILDCARD)) == 0;
  }

  @Override
  public boolean isStandardTerm() {
    // Unlike isLowerCase, this ignores the case-sensitive bit, so a case-sensitive TERM is still
    // standard; scope start and end types are excluded whatever the flags.
    return type != TokenType.SCOPE_START && type != TokenType.SCOPE_END
        && (flags & (PROTECTED | SCOPE | WILDCARD)) == 0;
  }

  @Override
  public void clear() {
    type = TokenType.TERM;
    flags = 0;
    scopeDepth = 0;
  }

  @Override
  public void copyTo(final AttributeImpl target) {
    // The target must be a TokenFlagsImpl, or the cast throws ClassCastException.
    final TokenFlagsImpl t = (TokenFlagsImpl) target;
    t.type = type;
    t.flags = flags;
    t.scopeDepth = scopeDepth;
  }

  @Override
  public void reflectWith(final AttributeReflector reflector) {
    reflector.reflect(TokenFlags.class, "type", type);
    reflector.reflect(TokenFlags.class, "flags", flags);
    reflector.reflect(TokenFlags.class, "scopeDepth", scopeDepth);
  }

  @Override
  public boolean equals(final Object other) {
    if (other instanceof TokenFlagsImpl) {
      final TokenFlagsImpl o = (TokenFlagsImpl) other;
      return type == o.type && flags == o.flags && scopeDepth == o.scopeDepth;
    }
    return false;
  }

  @Override
  public int hashCode() {
    return (type.hashCode() * 31 + flags) * 31 + scopeDepth;
  }
}
