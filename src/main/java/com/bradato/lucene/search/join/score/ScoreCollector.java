package com.bradato.lucene.search.join.score;

import com.bradato.lucene.search.join.cardinality.Cardinality;
import com.bradato.lucene.util.ordinal.OrdinalCursor;

import java.io.IOException;

import org.apache.lucene.search.Scorer;

/**
 * Interface for aggregating document scores.
 */
public interface ScoreCollector {

  /**
   * Tests whether this collector needs the key counts.
   * 
   * @return true if the scorer should be called with the key count.
   */
  boolean requireCount();

  /**
   * Tests whether the scores of this collector may be cached.
   * 
   * @return true if this Scorer is cacheable.
   */
  boolean cacheable();

  /**
   * Sets the scorer of the joined query. Many
   * implementations of this interface can ignore this information.
   * 
   * @param scorer the scorer of the other class.
   */
  void setScorer(Scorer scorer);

  /**
   * Calculates the score for the collected keys in the given match cardinality.
   * 
   * @param cardinality the cardinality of this join cursor.
   * @param key the key of the cardinality to get the score fore.
   * @return the score.
   */
  float get(Cardinality cardinality, int key);

  /**
   * Calculates the score for the collected keys in the given match cardinality.
   * 
   * @param cardinality the cardinality of this join cursor.
   * @param cursor the cursor of the other class.
   * @param doc the ID of the join document in the other class.
   * @return the score.
   */
  float get(Cardinality cardinality, OrdinalCursor cursor, int doc);

  /**
   * Aggregates the key into the score.
   * 
   * @param key the key.
   */
  void add(int key) throws IOException;

  /**
   * Gets the score for the current document.
   * 
   * @return the score of the current document.
   */
  float score() throws IOException;

  /**
   * Adds the given score for the key.
   * 
   * @param key the key for the given score.
   * @param score a score for the key.
   */
  void add(int key, float score);
}
