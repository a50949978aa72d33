package com.bradato.sdk.token;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Walks the scope start and end tokens that come before or after a {@link Position}.
 */
public class ScopeInfo implements Iterator<Token> {

  private final List<Token> scopes;
  /**
   * Points at the next token to return; with no reset, an instance walks its scopes once.
   */
  private int index = 0;

  ScopeInfo(List<Token> scopes) {
    this.scopes = scopes;
  }

  @Override
  public boolean hasNext() {
    return index < scopes.size();
  }

  @Override
  public Token next() {
    if (!hasNext()) {
      throw new NoSuchElementException();
    }
    return scopes.get(index++);
  }

  @Override
  public void remove() {
    throw new UnsupportedOperationException();
  }
}
