package com.bradato.platform.transformer.response;

import com.bradato.app.config.ComponentDescription;
import com.bradato.platform.MessageContext;
import com.bradato.platform.transformer.query.AbstractQueryRouter;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.esb.PlatformMessage;
import com.bradato.sdk.search.QueryRequest;
import com.bradato.sdk.search.QueryResponse;

/**
 * Sends a query round again, through the "resubmit" branch of its workflow map, when it found
 * fewer results than wanted and it may still be resubmitted. The branch adds the spelling
 * suggestions to the query and runs it again. The first response is kept with the query; if the
 * last try still finds too few results, the response with the most results is the one that goes
 * on.
 */
@ComponentDescription(groups = "LINGUISTICS", description = "Resubmits a query with spelling suggestions when it found too few results")
public class ResubmitSpellingSuggestions extends AbstractQueryRouter {

  /** The workflow map key of the branch that resubmits the query. */
  public static final String RESUBMIT_KEY = "resubmit";

  /** Message property holding the best response seen before the query was resubmitted. */
  public static final String PREVIOUS_RESPONSE = "bradato.resubmit.previous.response";

  /**
   * With the default of 1, a query is resubmitted only when it found no results at all.
   */
  private long minResults = 1;

  @Override
  protected PlatformMessage handleMessage(MessageContext context, PlatformMessage msg) throws BradatoException {
    if (msg instanceof QueryResponse) {
      QueryResponse response = (QueryResponse) msg;
      // The property is taken off every response first. A response that goes on without a
      // resubmission therefore never carries an earlier response with it.
      QueryResponse previous = (QueryResponse) response.removeProperty(PREVIOUS_RESPONSE);
      if (response.getTotalCount() < minResults) {
        QueryRequest query = response.getQueryRequest();
        // This mirrors the test in getRoutingKey, so the best response is stored exactly when the
        // query is about to be routed to the resubmit branch.
        if (query != null && query.getMaxResubmits() > 0) {
          // The current response is cloned because the response itself goes on through the branch
          // and will be changed. On a tie the earlier response is kept: previous 2 and current 2
          // keeps previous.
          QueryResponse best = previous == null || previous.getTotalCount() < response.getTotalCount() ? response.clone() : previous;
          // This keeps a stored response from holding another one, so no chain of earlier
          // responses builds up.
          best.removeProperty(PREVIOUS_RESPONSE);
          response.setProperty(PREVIOUS_RESPONSE, best);
        } else if (previous != null && previous.getTotalCount() > response.getTotalCount()) {
          // no resubmission left: go on with the better earlier response, in this message's place
          previous.setWorkflowQueue(response.getWorkflowQueue());
          // Returning here skips the routing in the superclass, so the earlier response goes on in
          // this message's place. On a tie the current response goes on.
          return previous;
        }
      }
    }
    // The superclass calls getRoutingKey, which decides on the branch and uses up one
    // resubmission.
    return super.handleMessage(context, msg);
  }

  @Override
  protected String getRoutingKey(QueryResponse response) throws BradatoException {
    QueryRequest query = response.getQueryRequest();
    if (response.getTotalCount() >= minResults || query == null || query.getMaxResubmits() <= 0) {
      return null;
    }
    // Each routing uses up one try. With 2 tries the query is resubmitted at most twice; after
    // that, responses with too few results go on.
    query.setMaxResubmits(query.getMaxResubmits() - 1);
    return RESUBMIT_KEY;
  }

  public long getMinResults() {
    return minResults;
  }

  /**
   * @param minResults the number of results below which the query is resubmitted
   */
  public void setMinResults(long minResults) {
    this.minResults = minResults;
  }
}
