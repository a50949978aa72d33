package com.bradato.lucene.search.join.cardinality;

import com.bradato.lucene.search.join.JoinOperator;
import com.bradato.lucene.util.ordinal.OrdinalCursor;

/**
 * A {@link Cardinality} holds the number of children associated with each join key.
 *
 * This class provides the base implementation of the evaluation methods that answer if a particular join key has a minimum number of associated
 * children documents.
 *
 * A {@link Cardinality} is returned by a {@link CardinalityCollector}.
 * The {@link #count(int)} method provides the number of associated children docs for a particular join key.
 */
public abstract class Cardinality {
  protected final int minimum;

  /**
   * The lowest key found in the join cardinality collection.
   */
  protected int       minKey;
  /**
   * The highest key found in the join cardinality collection.
   */
  protected int       maxKey;

  public Cardinality(int minimum, int size) {
    // Stored one lower so every test can use count > minimum; a minimum of 3 becomes 2, and a
    // count of 3 passes.
    this.minimum = minimum - 1;
    // Starts past the largest key and maxKey starts at 0, so the range loops run no iterations
    // until some key is recorded.
    this.minKey = size + 1;
    this.maxKey = 0;
  }

  /**
   * @return The total number of docs across all ids.
   */
  public abstract int documents();

  /**
   * @param key the key
   * @return The number of child docs for the given key.
   */
  public abstract int count(int key);

  /**
   * Same as {@link #count(int)} but will not do bounds checking. Used internally.
   * @param key The key to find the corresponding cardinality.
   * @return The number of child docs for the given key, without bounds checking.
   */
  protected abstract int fastCount(int key);

  public boolean equalTo(int key) {
    return count(key) > minimum;
  }

  public boolean equalTo(OrdinalCursor cursor, int doc) {
    int count = 0;
    int ord = cursor.seekDocument(doc);
    // Stops as soon as the running sum exceeds minimum, so a document with many ordinals does not
    // read them all; an ordinal of 0 ends the document's list.
    while (ord != 0 && count <= minimum) {
      count += fastCount(ord);
      ord = cursor.nextOrd();
    }
    return count > minimum;
  }

  public boolean notEqualTo(int key) {
    // Key 0 never has children, so every range test answers false for it.
    if (key != 0) {
      int count = 0;
      // Walks downward from the key before and returns as soon as the sum passes minimum, so dense
      // keys exit early.
      for (int i = key - 1; i >= minKey; i--) {
        count += count(i);
        if (count > minimum) {
          return true;
        }
      }
      for (int i = key + 1; i <= maxKey; i++) {
        count += count(i);
        if (count > minimum) {
          return true;
        }
      }
    }
    return false;
  }

  public boolean greaterThan(int key) {
    if (key != 0) {
      int count = 0;
      // Counts only keys below the given key; greaterThan means the parent's key is greater than
      // the child's key.
      for (int i = key - 1; i >= minKey; i--) {
        count += count(i);
        if (count > minimum) {
          return true;
        }
      }
    }
    return false;
  }

  public boolean greaterThanEqualTo(int key) {
    if (key != 0) {
      int count = 0;
      for (int i = key; i >= minKey; i--) {
        count += count(i);
        if (count > minimum) {
          return true;
        }
      }
    }
    return false;
  }

  public boolean lessThan(int key) {
    if (key != 0) {
      int count = 0;
      // Counts only keys above the given key, mirroring greaterThan.
      for (int i = key + 1; i <= maxKey; i++) {
        count += count(i);
        if (count > minimum) {
          return true;
        }
      }
    }
    return false;
  }

  public boolean lessThanEqualTo(int key) {
    if (key != 0) {
      int count = 0;
      for (int i = key; i <= maxKey; i++) {
        count += count(i);
        if (count > minimum) {
          return true;
        }
      }
    }
    return false;

  }

  /**
   * Returns an iterator over the child doc ids.
   */
  public final JoinDocCursor cursor() {
    return cursor(JoinOperator.EQ);
  }

  public JoinDocCursor cursor(JoinOperator op) {
    return null;
  }

}
