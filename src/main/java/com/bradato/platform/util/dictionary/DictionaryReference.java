package com.bradato.platform.util.dictionary;

import java.io.Closeable;

/**
 * A dictionary held for use; closing it tells the repository that the user is done with it.
 *
 * @param <T> the type of the entries
 */
public interface DictionaryReference<T> extends Closeable {

  /** @return the entry of a term, or null */
  T lookup(String term);

  /**
   * This is redeclared without IOException so callers need no catch when closing.
   */
  @Override
  void close();
}
