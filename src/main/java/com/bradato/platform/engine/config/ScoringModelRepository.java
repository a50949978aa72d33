package com.bradato.platform.engine.config;

import com.bradato.lucene.search.relevancy.ScoringModel;

/**
 * Interface to find scoring models by name.
 */
public interface ScoringModelRepository {

  /**
   * Returns the named model, or null.
   *
   * @param name The name of the model to get.
   * @return The named model, or null.
   */
  ScoringModel get(String name);

}
