package com.bradato.lucene.search.join;

import java.io.IOException;

import org.apache.lucene.util.BytesRef;

/**
 * Consumer for indexed terms.
 */
public abstract class TermConsumer {

  /**
   * Add a {@link BytesRef} term to the consumer.
   *
   * @param term byte representation of the term.
   * @param docId doc id associated to the term.
   * @param score score computed over the term.
   * @throws IOException if an I/O error occurs
   */
  public abstract void addTerm(BytesRef term, int docId, float score) throws IOException;

  /**
   * Add a integer term to the consumer.
   *
   * @param term integer representation of the term.
   * @param docId doc id associated to the term.
   * @param score score computed over the term.
   * @throws IOException if an I/O error occurs
   */
  public abstract void addIntTerm(int term, int docId, float score) throws IOException;

  /**
   * Add a long term to the consumer.
   *
   * @param term long representation of the term.
   * @param docId doc id associated to the term.
   * @param score score computed over the term.
   * @throws IOException if an I/O error occurs
   */
  public abstract void addLongTerm(long term, int docId, float score) throws IOException;
}
