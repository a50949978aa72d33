package com.bradato.sdk.token;

import java.util.List;

/**
 * Walks every token of a {@link TokenList} in stream order: for each position its opening scope
 * tokens, its tokens, then its closing scope tokens. An instance can be reset and reused.
 */
public final class TokenEnum {

  private List<Position> positions;
  private int position;
  /** 0 = prefix scopes, 1 = tokens, 2 = postfix scopes */
  private int part;
  private int index;
  private Token current;
  private int increment;

  public TokenEnum() {
  }

  /**
   * Starts over on the list.
   *
   * @return the first token, or null when the list has none
   */
  public Token reset(TokenList list) {
    this.positions = list != null ? list.positionList() : null;
    this.position = 0;
    this.part = 0;
    // -1 because next() increments before reading, so the first read is at index 0.
    this.index = -1;
    this.current = null;
    return next();
  }

  /**
   * @return the next token, or null at the end
   */
  public Token next() {
    if (positions == null) {
      return current = null;
    }
    // Positions and parts with empty token lists are skipped here; once all positions are used,
    // every further call returns null.
    while (position < positions.size()) {
      Position p = positions.get(position);
      // For a position with opening scope A, tokens x and y and closing scope B, the calls return
      // A, x, y, B with increments 0, the position's increment, 0, 0.
      List<Token> tokens = part == 0 ? p.prefixTokens() : (part == 1 ? p.wordTokens() : p.postfixTokens());
      if (++index < tokens.size()) {
        current = tokens.get(index);
        // scope tokens take no position; the first token of a position moves on by its increment
        increment = (part == 1 && index == 0) ? p.getIncrement() : 0;
        return current;
      }
      index = -1;
      // After the postfix part the walk goes on with the prefix part of the next position.
      if (++part > 2) {
        part = 0;
        position++;
      }
    }
    return current = null;
  }

  /**
   * The token last returned, or null.
   */
  public Token get() {
    return current;
  }

  public int startOffset() {
    return current != null ? current.getStartOffset() : 0;
  }

  public int endOffset() {
    return current != null ? current.getEndOffset() : 0;
  }

  /**
   * How many positions the current token lies after the previous token: the position's increment
   * for the first token of a position, 0 for further tokens there and for scope tokens.
   */
  public int increment() {
    return current != null ? increment : 0;
  }
}
