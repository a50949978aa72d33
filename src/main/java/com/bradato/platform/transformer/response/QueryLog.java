package com.bradato.platform.transformer.response;

import com.bradato.app.config.ComponentDescription;
import com.bradato.platform.QueryLogger;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.search.QueryResponse;
import com.bradato.sdk.search.SearchDocumentList;

/**
 * Hands each query response passing through to the query logger.
 */
@ComponentDescription(groups = "SYSTEM", description = "Logs each query response with the query log service")
public class QueryLog extends AbstractResponseTransformer {

  /**
   * While this is null, responses pass through without being logged and without an error.
   */
  private QueryLogger queryLogger = null;

  @Override
  public void processResponseInfo(QueryResponse info) throws BradatoException {
    if (queryLogger != null) {
      // Only the response as a whole is logged, once per pass through this stage.
      queryLogger.log(info, null);
    }
  }

  @Override
  public void processResponseDocuments(QueryResponse info, SearchDocumentList documents) throws BradatoException {
    // the log records the response as a whole, so the documents need no work of their own
  }

  public QueryLogger getQueryLogger() {
    return queryLogger;
  }

  /**
   * Leaving this unset turns logging off instead of failing.
   */
  public void setQueryLogger(QueryLogger queryLogger) {
    this.queryLogger = queryLogger;
  }
}
