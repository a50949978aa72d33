package com.bradato.platform.transformer.query;

import com.bradato.app.Bradato;
import com.bradato.platform.MessageContext;
import com.bradato.platform.PlatformComponent;
import com.bradato.platform.util.SchemaRepository;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.esb.PlatformMessage;
import com.bradato.sdk.schema.Schema;
import com.bradato.sdk.search.QueryFeedback;
import com.bradato.sdk.search.QueryRequest;
import com.bradato.sdk.search.QueryResponse;

import java.util.List;

/**
 * Base of the query transformers. A query travels through a query workflow either alone or inside
 * the response that will carry its results; either way the query is handed to
 * {@link #processQuery(QueryRequest)} and the feedback it returns is added to the response. Other
 * messages pass unchanged.
 */
public abstract class AbstractQueryTransformer extends PlatformComponent implements QueryTransformer {

  /**
   * @return the schema the query runs against: the one it names, else the default schema of the
   *         running configuration; null when no configuration runs
   */
  protected Schema getSchema(QueryRequest query) {
    // This is null when no configuration runs, and then no schema can be found.
    SchemaRepository schemas = Bradato.getInstance().getConfiguration();
    if (schemas == null) {
      return null;
    }
    String name = query == null ? null : query.getSchemaName();
    // A named schema that the repository lacks gives null; it does not fall back to the default
    // schema.
    return name == null ? schemas.getDefaultSchema() : schemas.getSchema(name);
  }

  @Override
  protected PlatformMessage handleMessage(MessageContext context, PlatformMessage msg) throws BradatoException {
    QueryResponse response;
    if (msg instanceof QueryResponse) {
      response = (QueryResponse) msg;
    } else if (msg instanceof QueryRequest) {
      // A bare request is wrapped in a new response so the feedback has somewhere to go. From here
      // on the message is a response, not the request.
      response = new QueryResponse((QueryRequest) msg);
    } else {
      return msg;
    }
    // The query is changed in place. Null feedback adds nothing, and an empty list does the same.
    List<QueryFeedback> feedback = processQuery(response.getQueryRequest());
    if (feedback != null) {
      for (QueryFeedback f : feedback) {
        response.addFeedback(f);
      }
    }
    return response;
  }
}
