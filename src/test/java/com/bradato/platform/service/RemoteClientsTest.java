/*
 * A Jetty server on a port it picks itself hosts QueryReceiver at the factory's receiver path.
 * Clients built by RemoteSearchClientFactory point at that port and carry a username with password
 * "pw". The first test checks a normal round trip, a search error raised on the server, a refused
 * user and, after the server stops, a refused connection. TransientTransportErrorPredicate judges
 * each error, and only the last one counts as transient. The second test checks the predicate on
 * exceptions built by hand, and on null.
 */
package com.bradato.platform.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bradato.sdk.BradatoException;
import com.bradato.sdk.TransportException;
import com.bradato.sdk.client.SearchClient;
import com.bradato.sdk.error.KernelError;
import com.bradato.sdk.error.SearchClientError;
import com.bradato.sdk.error.TransportError;
import com.bradato.sdk.esb.ExceptionResponse;
import com.bradato.sdk.search.QueryRequest;
import com.bradato.sdk.search.QueryResponse;
import com.bradato.service.AieServiceInfo;
import com.bradato.service.AuthParams;
import com.bradato.util.XMLSerializer;

import java.io.IOException;
import java.net.ConnectException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.curator.x.discovery.ServiceInstance;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.nio.SelectChannelConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.Test;

/**
 * The clients of a node's search service on another node: queries POSTed as XML to the node's
 * query receiver with the client's credentials, and the errors that send a call to another
 * instance.
 */
public class RemoteClientsTest {

    /**
     * Basic scheme with "joe:pw" in Base64; client() always sends "pw", so only the user "joe"
     * matches.
     */
    private static final String JOE = "Basic " + Base64.getEncoder().encodeToString("joe:pw".getBytes(StandardCharsets.UTF_8));

    /** A query receiver: answers a query with its response, refuses other users. */
    public static class QueryReceiver extends HttpServlet {
        private static final long serialVersionUID = 1L;

        @Override
        protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            // A missing header is null and so also unequal, so any other user or no credentials
            // get 401.
            if (!JOE.equals(req.getHeader("Authorization"))) {
                resp.sendError(HttpServletResponse.SC_UNAUTHORIZED);
                return;
            }
            Object reply;
            try {
                // The body is read as an XML-serialized QueryRequest; any other type fails the
                // cast.
                QueryRequest request = (QueryRequest) XMLSerializer.getInstance().deserialize(req.getInputStream());
                // The query string "fail" is answered with an ExceptionResponse carrying
                // SEARCH_FAILED; any other query is echoed back in a QueryResponse built from the
                // request.
                reply = "fail".equals(request.getQuery().getQueryString())
                    ? new ExceptionResponse(new BradatoException(SearchClientError.SEARCH_FAILED, "no such field"))
                    : new QueryResponse(request);
            } catch (ClassNotFoundException e) {
                // doPost may throw only IOException, so ClassNotFoundException is wrapped in one.
                throw new IOException(e);
            }
            resp.setContentType("text/xml");
            resp.setCharacterEncoding("UTF-8");
            XMLSerializer.getInstance().serialize(reply, resp.getWriter());
        }
    }

    private static SearchClient client(int port, final String user) {
        RemoteSearchClientFactory factory = new RemoteSearchClientFactory();
        ServiceInstance<AieServiceInfo> instance;
        try {
            instance = ServiceInstance.<AieServiceInfo>builder().name(SearchClient.class.getName()).address("127.0.0.1").port(port).build();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        factory.init(instance, Collections.<Object>singletonList(new AuthParams() {
            @Override
            public String getUsername() {
                return user;
            }

            @Override
            public String getPassword() {
                return "pw";
            }
        }));
        return factory.getApi(SearchClient.class);
    }

    @Test
    public void searchesOnAnotherNode() throws Exception {
        Server server = new Server();
        SelectChannelConnector connector = new SelectChannelConnector();
        connector.setHost("127.0.0.1");
        // Port 0 lets Jetty choose; the chosen port is read once the server has started.
        connector.setPort(0);
        server.addConnector(connector);
        ServletContextHandler ctx = new ServletContextHandler();
        ctx.setContextPath("/");
        ctx.addServlet(new ServletHolder(new QueryReceiver()), "/" + RemoteSearchClientFactory.RECEIVER);
        server.setHandler(ctx);
        server.start();
        int port = connector.getLocalPort();
        TransientTransportErrorPredicate transientErrors = new TransientTransportErrorPredicate();
        try {
            QueryResponse response = client(port, "joe").search(new QueryRequest("title:search"));
            assertEquals("title:search", response.getQueryRequest().getQuery().getQueryString());

            try {
                client(port, "joe").search(new QueryRequest("fail"));
                fail();
            } catch (BradatoException e) {
                assertEquals(SearchClientError.SEARCH_FAILED, e.getErrorCode());
                // A search error is not transient, so no other instance would be tried.
                assertFalse(transientErrors.test(e));
            }
            try {
                client(port, "ann").search(new QueryRequest("x"));
                fail();
            } catch (BradatoException e) {
                // The receiver's 401 for "ann" reaches the caller as UNAUTHORIZED.
                assertEquals(KernelError.UNAUTHORIZED, e.getErrorCode());
                assertFalse(transientErrors.test(e));
            }
        } finally {
            // Stopping in finally frees the port even if an assertion failed; the port number is
            // kept for the call below.
            server.stop();
        }
        // the node went away: another instance may answer
        try {
            client(port, "joe").search(new QueryRequest("x"));
            fail();
        } catch (BradatoException e) {
            // Nothing listens on the port any more, so the connection is refused, which the
            // predicate counts as transient.
            assertTrue(transientErrors.test(e));
        }
    }

    @Test
    public void transientErrorsAreThoseOfTheConnection() {
        TransientTransportErrorPredicate p = new TransientTransportErrorPredicate();
        // A ConnectException still counts when it is only the cause of another exception.
        assertTrue(p.test(new RuntimeException(new ConnectException("refused"))));
        assertTrue(p.test(new TransportException(TransportError.SEND_DURING_SHUTDOWN_ERROR, "shutting down")));
        // SEND_ERROR for an HTTP 500 is not transient, unlike SEND_DURING_SHUTDOWN_ERROR above;
        // null gives false.
        assertFalse(p.test(new TransportException(TransportError.SEND_ERROR, "HTTP status 500")));
        assertFalse(p.test(new IllegalArgumentException("bad query")));
        assertFalse(p.test(null));
    }
}
