package com.bradato.sdk.token;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * The tokens of a text, by position. Iterating a list gives its tokens (not its scope tokens) in
 * order.
 */
public class TokenList implements Iterable<Token>, Serializable {

  private static final long serialVersionUID = 1L;

  private final List<Position> positions = new ArrayList<Position>();

  public TokenList() {
  }

  /**
   * Adds a token at a new position after the last one.
   *
   * @return the new position
   */
  public Position add(Token token) {
    // Each call opens a new position, even for text equal to the previous token's.
    Position p = new Position(token);
    positions.add(p);
    return p;
  }

  /**
   * Adds a token with offsets at a new position after the last one.
   *
   * @return the new position
   */
  public Position add(String text, int startOffset, int endOffset) {
    return add(new Token(text, startOffset, endOffset));
  }

  /**
   * Adds a token at the last position, as an alternative to its main token; with no position yet
   * the token starts the first one.
   */
  public Position addAtSamePosition(Token token) {
    if (positions.isEmpty()) {
      return add(token);
    }
    // The token joins the last position in the list, whichever position the caller holds.
    return positions.get(positions.size() - 1).add(token);
  }

  /**
   * The number of tokens, not counting scope tokens.
   */
  public int size() {
    // Walks every position on each call, so the cost grows with the number of positions.
    int n = 0;
    for (Position p : positions) {
      n += p.wordTokens().size();
    }
    return n;
  }

  public int getPositionCount() {
    return positions.size();
  }

  public Position getPosition(int index) {
    return positions.get(index);
  }

  /**
   * A new iterator over the positions.
   */
  public PositionIterator positions() {
    // The view cannot change the list, but positions added after this call still show up in the
    // iterator.
    return new PositionIterator(Collections.unmodifiableList(positions));
  }

  @Override
  public Iterator<Token> iterator() {
    return new Iterator<Token>() {
      private final TokenEnum tokens = new TokenEnum();
      // Reads one token ahead, so hasNext() is a null check and scope tokens before the first
      // token are already passed over.
      private Token next = skipScopes(tokens.reset(TokenList.this));

      private Token skipScopes(Token t) {
        while (t != null && t.isScope()) {
          t = tokens.next();
        }
        return t;
      }

      @Override
      public boolean hasNext() {
        return next != null;
      }

      @Override
      public Token next() {
        if (next == null) {
          throw new NoSuchElementException();
        }
        Token result = next;
        next = skipScopes(tokens.next());
        return result;
      }

      @Override
      public void remove() {
        throw new UnsupportedOperationException();
      }
    };
  }

  /**
   * The live list, not a copy; TokenEnum reads the positions through it.
   */
  List<Position> positionList() {
    return positions;
  }

  @Override
  public String toString() {
    StringBuilder buffer = new StringBuilder();
    // An empty list gives the empty string.
    for (Token t : this) {
      if (buffer.length() > 0) {
        buffer.append(' ');
      }
      buffer.append(t.getText());
    }
    return buffer.toString();
  }
}
