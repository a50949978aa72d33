package com.bradato.platform;

import com.bradato.sdk.BradatoException;
import com.bradato.sdk.search.QueryResponse;

/**
 * Writes a record of each query that was run, with the error it ended in, if any.
 */
public interface QueryLogger {

  /**
   * @param resp the response, holding the request it answers
   * @param exception the error the query ended in, or null if it succeeded
   */
  void log(QueryResponse resp, BradatoException exception);
}
