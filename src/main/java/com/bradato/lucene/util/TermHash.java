package com.bradato.lucene.util;

import com.bradato.lucene.store.TempFileChannel;

import java.io.Closeable;
import java.io.IOException;

import org.apache.lucene.util.BytesRef;

/**
 * String hash table with random access capabilities.
 * 
 */
public interface TermHash extends Closeable {

  /**
   * Returns the maximum term length.
   *
   * @return Maximum length.
   */
  int maxTermLength();

  /**
   * Returns the memory usage in bytes.
   *
   * @return Bytes in memory.
   */
  long getMemoryUsage();

  /**
   * The number of terms in the hash table.
   *
   * @return Term count.
   */
  int size();

  /**
   * Counts the number of skips during linear probing.
   *
   * @return Probe count.
   */
  int probes();

  /**
   * Writes a given term.
   *
   * @param out    Output.
   * @param termId Term ID.
   * @throws IOException
   */
  void writeTerm(TempFileChannel out, int termId) throws IOException;

  /**
   * Returns the term ID.
   *
   * @param term Term key.
   * @return The term ID.
   */
  int get(int term);

  /**
   * Finds a term ID into a given buffer.
   *
   * @param buffer Output buffer.
   * @param term   Term ID.
   * @return The input buffer.
   */
  BytesRef getTerm(BytesRef buffer, int term);

  /**
   * Adds a term to the table if it doesn't already contain it.
   *
   * @param term Input.
   * @return The term id in the table.
   */
  int add(BytesRef term);

  /**
   * Adds a number to the table.
   *
   * @param l Input.
   * @return The term id in the table.
   */
  int add(long l);

  /**
   * Compacts and finalizes the table.
   */
  void compact();

  /**
   * Sorts the table in alphabetic order.
   */
  void sort();

  /**
   * Deletes all elements from the table.
   */
  void clear();

  /**
   * Frees all resources consumed by the table.
   */
  @Override
  void close();
}
