package com.bradato.platform.transformer.response;

import com.bradato.platform.MessageContext;
import com.bradato.platform.PlatformComponent;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.esb.PlatformMessage;
import com.bradato.sdk.search.QueryResponse;
import com.bradato.sdk.search.SearchDocumentList;

/**
 * Base of the response transformers: each query response is given first to
 * {@link #processResponseInfo(QueryResponse)}, then, if it has documents, to
 * {@link #processResponseDocuments(QueryResponse, SearchDocumentList)}. Other messages pass
 * unchanged.
 */
public abstract class AbstractResponseTransformer extends PlatformComponent implements ResponseTransformer {

  @Override
  protected PlatformMessage handleMessage(MessageContext context, PlatformMessage msg) throws BradatoException {
    if (msg instanceof QueryResponse) {
      QueryResponse response = (QueryResponse) msg;
      // The info step always runs, even for a response without documents.
      processResponseInfo(response);
      SearchDocumentList docs = response.getDocuments();
      if (docs != null) {
        processResponseDocuments(response, docs);
      }
    }
    // Responses are changed in place and returned as the same object; other messages pass
    // untouched.
    return msg;
  }
}
