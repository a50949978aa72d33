package com.bradato.lucene.search.join.cardinality;

import com.bradato.lucene.search.sort.DocumentSort;
import com.bradato.lucene.util.DocConsumer;

import java.io.IOException;

/**
 * A {@link JoinDocCursor} represents an iterator over children docs associated with a join operator strategy.
 *
 * The cursor itself is accessed via the {@link Cardinality#cursor()} method call and is therefore associated to that particular
 * {@link Cardinality}. The child count can be queried via the {@link #cardinality(int)}.
 *
 * To enumerate the set of matching children, a join key is sought to via the {@link #seek(int)} method. Successive iteration to the
 * set of matches is performed via the {@link #next()} method call.
 *
 */
public abstract class JoinDocCursor {
  /**
   * Integer.MAX_VALUE cannot be a real doc id here, so it marks the end of iteration.
   */
  public static final int NO_MORE_DOCS = Integer.MAX_VALUE;

  /**
   * Sorts the child docs of the given join key in the given order.
   *
   * @param order the sort order to use to sort the children
   * @param key the join key whose children are sorted
   * @throws IOException thrown if the sort operation throws an I/O error
   */
  public void sort(DocumentSort order, int key) throws IOException {
    throw new UnsupportedOperationException("sort()");
  }

  /**
   * @return The owning {@link Cardinality}
   */
  public abstract Cardinality cardinality();

  /**
   * @param key the key to get the cardinality of.
   * @return The number of child docs for the given key.
   */
  public long cardinality(int key) {
    // Default walks the whole cursor; subclasses that know their offsets override this with a
    // subtraction.
    long result = 0;
    int d = seek(key);
    while (d != JoinDocCursor.NO_MORE_DOCS) {
      result++;
      d = next();
    }
    return result;
  }

  /**
   * Seek out join key with the given key.
   *
   * @param key The key used to find related values.
   * @return the next doc matching the join key or JoinDocCursor.NO_MORE_DOCS if there are none.
   */
  public abstract int seek(int key);

  /**
   * Returns the next matching doc in the iterator.
   *
   * @return the next doc matching the join key or JoinDocCursor.NO_MORE_DOCS if there are none.
   */
  public abstract int next();

  /**
   * Adds all the matching doc ids on the given join key to the collector.
   *
   * @param collector the doc collector
   * @param key the join key.
   * @throws IOException thrown if the addDoc() call throws an I/O exception
   */
  public void collect(DocConsumer collector, int key) throws IOException {
    // Default reuses seek and next; subclasses with a contiguous range override it to skip
    // per-call state.
    int d = seek(key);
    while (d != JoinDocCursor.NO_MORE_DOCS) {
      collector.addDoc(d);
      d = next();
    }
  }
}
