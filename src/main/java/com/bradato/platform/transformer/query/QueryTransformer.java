package com.bradato.platform.transformer.query;

import com.bradato.platform.transformer.Transformer;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.search.QueryFeedback;
import com.bradato.sdk.search.QueryRequest;

import java.util.List;

/**
 * A stage of a query workflow that works on the query before it is run.
 */
public interface QueryTransformer extends Transformer {

  /**
   * Changes the query in place.
   *
   * @return feedback for the caller about what was done, or null
   */
  List<QueryFeedback> processQuery(QueryRequest query) throws BradatoException;
}
