/*
 * Serves JSON-RPC over HTTP POST. One composite proxy combines the search, connector and
 * connector-control services, and a jsonrpc4j server that uses the project's Jackson object mapper
 * dispatches each call to it. init must succeed before doPost is used, because the server is only
 * created there.
 */
package com.bradato.app.adminui;

import com.bradato.sdk.BradatoException;
import com.bradato.sdk.client.ConnectorApi;
import com.bradato.sdk.client.ConnectorControlApi;
import com.bradato.sdk.client.SearchClient;
import com.bradato.service.ServiceFactory;
import com.bradato.util.serialization.json.JsonSerializer;
import com.googlecode.jsonrpc4j.JsonRpcServer;
import com.googlecode.jsonrpc4j.ProxyUtil;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JsonRpcServlet extends HttpServlet {

  private JsonRpcServer jsonRpcServer;
  private static final Logger LOG = LoggerFactory.getLogger(JsonRpcServlet.class);

  @Override
  protected void doPost(HttpServletRequest req, final HttpServletResponse resp) throws IOException {
    try {
      // The request is handed off whole. jsonrpc4j reads the call from the body and writes the
      // result or error to the response.
      jsonRpcServer.handle(req, resp);
    } catch (IOException e) {
      LOG.error("rpc error",e);
      // IO failures are logged and then rethrown, so the container still sees the error.
      throw e;
    }
  }

  @Override
  public void init(ServletConfig config) {
    final Object searchApi;
    try {
      // Wraps the services as a single object that exposes the methods of all three listed
      // interfaces, so one endpoint serves them all.
      searchApi = ProxyUtil.createCompositeServiceProxy(
          getClass().getClassLoader(),
          new Object[] {
              ServiceFactory.getService(SearchClient.class),
              ServiceFactory.getService(ConnectorApi.class),
              ServiceFactory.getService(ConnectorApi.class)
          },
          new Class[] { SearchClient.class, ConnectorApi.class, ConnectorControlApi.class },
          true);
      this.jsonRpcServer = new JsonRpcServer(JsonSerializer.createObjectMapper(), searchApi);
      // Exceptions from the called service methods are rethrown out of handle, so they also reach
      // the catch in doPost when they are IOExceptions.
      this.jsonRpcServer.setRethrowExceptions(true);
    } catch (BradatoException e) {
      LOG.error("initialization error", e);
      // A failed service lookup is wrapped unchecked, so servlet initialisation fails rather than
      // leaving the server null.
      throw new RuntimeException(e);
    }
  }
}
