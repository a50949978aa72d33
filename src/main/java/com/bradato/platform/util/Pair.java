/*
 * Holds two values that can be changed after construction, with equality and hash code taken from
 * both values, so a pair used as a map key must not be changed while it sits in the map.
 */
package com.bradato.platform.util;

import java.io.Serializable;

/**
 * A mutable pair of values.
 */
public class Pair<A, B> implements Serializable {
  private static final long serialVersionUID = 1L;

  private A first;
  private B second;

  public Pair() {
  }

  public Pair(A first, B second) {
    this.first = first;
    this.second = second;
  }

  public A getFirst() {
    return first;
  }

  public void setFirst(A first) {
    this.first = first;
  }

  public B getSecond() {
    return second;
  }

  public void setSecond(B second) {
    this.second = second;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof Pair)) {
      return false;
    }
    Pair<?, ?> p = (Pair<?, ?>) o;
    // Values are compared with equals, and two nulls count as equal; any Pair is accepted, so
    // pairs declared with different type arguments are equal when their values are.
    return (first == null ? p.first == null : first.equals(p.first))
        && (second == null ? p.second == null : second.equals(p.second));
  }

  @Override
  public int hashCode() {
    // A null value counts as 0, so a pair of two nulls hashes to 0.
    return 31 * (first == null ? 0 : first.hashCode()) + (second == null ? 0 : second.hashCode());
  }

  @Override
  public String toString() {
    return "(" + first + ", " + second + ")";
  }
}
