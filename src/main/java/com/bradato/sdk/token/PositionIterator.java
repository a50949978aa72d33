package com.bradato.sdk.token;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Walks the positions of a {@link TokenList}, remembering the one it stands on.
 */
public class PositionIterator implements Iterator<Position>, Iterable<Position> {

  private final List<Position> positions;
  /**
   * Starts before the first position, so get() returns null and hasNext() looks at index 0 until
   * next() is called.
   */
  private int index = -1;

  PositionIterator(List<Position> positions) {
    this.positions = positions;
  }

  @Override
  public boolean hasNext() {
    return index + 1 < positions.size();
  }

  @Override
  public Position next() {
    if (!hasNext()) {
      throw new NoSuchElementException();
    }
    return positions.get(++index);
  }

  /**
   * The position last returned by {@link #next()}, or null before the first call.
   */
  public Position get() {
    return index >= 0 ? positions.get(index) : null;
  }

  /**
   * This iterator itself, so it can be used in a for-each loop.
   */
  @Override
  public PositionIterator iterator() {
    // Returns the same instance, not a fresh one: a second for-each over it goes on where the
    // first stopped and yields nothing once used up.
    return this;
  }

  @Override
  public void remove() {
    throw new UnsupportedOperationException();
  }
}
