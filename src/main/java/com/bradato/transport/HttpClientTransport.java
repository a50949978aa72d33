package com.bradato.transport;

import com.bradato.bus.PsbProperties;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.TransportException;
import com.bradato.sdk.error.KernelError;
import com.bradato.sdk.error.TransportError;
import com.bradato.sdk.esb.ExceptionResponse;
import com.bradato.sdk.esb.PlatformMessage;
import com.bradato.util.XMLSerializer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHeaders;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.util.EntityUtils;

/**
 * Sends messages to the HTTP endpoints of a node: the message is POSTed as XML (see
 * {@link XMLSerializer}) and the reply is read back from the response body, as the node's HTTP
 * transport servlet writes it. A dispatched message is marked with the
 * <code>X-Bradato-Async</code> header, so the node does not wait for its processing. The
 * credentials of the <code>httpReceiverAdmin*</code> properties are sent with basic
 * authentication when set. The sender of an endpoint is its URI.
 */
public class HttpClientTransport implements ClientTransport<URI> {

    public static final String PROTOCOL = "http";

    /** Header marking a message whose processing the client does not wait for. */
    public static final String ASYNC_HEADER = "X-Bradato-Async";

    private static final String USERNAME_PROPERTY = "httpReceiverAdminUsername";
    private static final String PASSWORD_PROPERTY = "httpReceiverAdminPassword";

    private static final XMLSerializer XML_SERIALIZER = XMLSerializer.getInstance();

    /**
     * Made on first send by client() and set back to null by shutdown; guarded by this.
     */
    private CloseableHttpClient httpClient = null;

    /** @return the user name sent to HTTP endpoints, or null for none */
    public static String getUsername() {
        return PsbProperties.getProperty(USERNAME_PROPERTY);
    }

    /** @return the password sent to HTTP endpoints, or null for none */
    public static String getPassword() {
        return PsbProperties.getProperty(PASSWORD_PROPERTY);
    }

    @Override
    public String getProtocol() {
        return PROTOCOL;
    }

    @Override
    public URI createSender(URI uri, boolean synchronous) throws TransportException {
        // The URI is the sender: nothing is opened, and synchronous changes nothing.
        return uri;
    }

    @Override
    public URI getSender(URI uri) throws TransportException {
        return uri;
    }

    /**
     * @return the reply of the endpoint, null when it answers without a body
     * @throws TransportException if the endpoint can not be reached, refuses the message, or
     *         answers with an exception (which is the cause)
     */
    @Override
    public PlatformMessage sendMessage(PlatformMessage msg, URI sender) throws TransportException {
        return post(msg, sender, false);
    }

    @Override
    public void dispatchMessage(PlatformMessage msg, URI sender) throws TransportException {
        // The reply is dropped, but a refusal or an exception reply still throws.
        post(msg, sender, true);
    }

    @Override
    public void stopSender(URI sender) throws TransportException {
        // a sender holds nothing: connections are pooled by the transport
    }

    @Override
    public void setDefaultQueueSize(int size) {
        // messages are not queued by this transport
    }

    /** Closes the pooled connections. */
    @Override
    public synchronized void shutdown() throws TransportException {
        // Calling shutdown twice does nothing more; a later send builds a new client.
        if (httpClient != null) {
            try {
                httpClient.close();
            } catch (IOException e) {
                throw new TransportException(TransportError.LIFECYCLE_STOP_ERROR, e, "Error closing http client");
            } finally {
                // Cleared even when close fails, so the next send starts a fresh pool.
                httpClient = null;
            }
        }
    }

    private synchronized CloseableHttpClient client() {
        if (httpClient == null) {
            PoolingHttpClientConnectionManager pool = new PoolingHttpClientConnectionManager();
            // Defaults are 64 connections in all and 16 per route; both are read only when the
            // client is built, so a change takes effect after shutdown.
            pool.setMaxTotal(PsbProperties.getProperty("httpClientTransport.maxConnections", 64).intValue());
            pool.setDefaultMaxPerRoute(PsbProperties.getProperty("httpClientTransport.maxConnectionsPerRoute", 16).intValue());
            // useSystemProperties applies the JVM's proxy and TLS system properties.
            httpClient = HttpClients.custom().setConnectionManager(pool).useSystemProperties().build();
        }
        return httpClient;
    }

    private PlatformMessage post(PlatformMessage msg, URI uri, boolean async) throws TransportException {
        HttpPost post = new HttpPost(uri);
        // The whole message is written to memory first, so the body has a known length and can be
        // sent again by the client.
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try {
            XML_SERIALIZER.serialize(msg, body, true);
        } catch (IOException e) {
            throw new TransportException(TransportError.SEND_ERROR, e, "Could not write message for %s", uri);
        }
        post.setEntity(new ByteArrayEntity(body.toByteArray(), ContentType.create("text/xml", StandardCharsets.UTF_8)));
        if (async) {
            post.setHeader(ASYNC_HEADER, "true");
        }
        String user = getUsername();
        String password = getPassword();
        // Credentials are sent only for a non-empty user name; a missing password is sent as
        // empty, so user "u" gives the token "u:".
        if (user != null && !user.isEmpty()) {
            String token = user + ":" + (password == null ? "" : password);
            post.setHeader(HttpHeaders.AUTHORIZATION,
                    "Basic " + java.util.Base64.getEncoder().encodeToString(token.getBytes(StandardCharsets.UTF_8)));
        }
        try (CloseableHttpResponse response = client().execute(post)) {
            int status = response.getStatusLine().getStatusCode();
            HttpEntity entity = response.getEntity();
            PlatformMessage reply = null;
            // The body is read only when present, not a 204, and XML or untyped; otherwise it is
            // consumed so the pooled connection can be reused.
            if (entity != null && entity.getContentLength() != 0 && status != HttpStatus.SC_NO_CONTENT && isXml(entity)) {
                try (InputStream in = entity.getContent()) {
                    Object o = XML_SERIALIZER.deserialize(in);
                    // An XML body that is not a PlatformMessage gives a null reply.
                    if (o instanceof PlatformMessage) {
                        reply = (PlatformMessage) o;
                    }
                } catch (ClassNotFoundException e) {
                    throw new TransportException(KernelError.DESERIALIZATION_ERROR, e, "Unreadable reply from %s", uri);
                }
            } else {
                EntityUtils.consume(entity);
            }
            // Checked before the status, so the node's own error wins over an HTTP error status.
            if (reply instanceof ExceptionResponse) {
                throw toException((ExceptionResponse) reply, uri);
            }
            // A 401 gets its own error code before the general status check.
            if (status == HttpStatus.SC_UNAUTHORIZED) {
                throw new TransportException(KernelError.UNAUTHORIZED, "Invalid or missing username/password for %s", uri);
            }
            // Any 2xx status is success, with or without a reply.
            if (status < 200 || status >= 300) {
                throw new TransportException(TransportError.SEND_ERROR, "HTTP status %d (%s) from %s", status,
                        response.getStatusLine().getReasonPhrase(), uri);
            }
            return reply;
        } catch (IOException e) {
            // Covers failed connections as well as bodies that break off while being read.
            throw new TransportException(TransportError.SEND_ERROR, e, "Could not send message to %s: %s", uri, e.getMessage());
        }
    }

    private static boolean isXml(HttpEntity entity) {
        ContentType type = ContentType.get(entity);
        // A missing content type counts as XML, and so does any type containing "xml", such as
        // application/soap+xml.
        return type == null || type.getMimeType().contains("xml");
    }

    private static TransportException toException(ExceptionResponse response, URI uri) {
        Throwable cause = response.getException();
        // A transport exception from the node is passed on as it is, keeping its code and message.
        if (cause instanceof TransportException) {
            return (TransportException) cause;
        }
        String message = cause == null ? "unknown error" : cause.getMessage();
        // Other platform exceptions keep their error code; anything else becomes SEND_ERROR.
        if (cause instanceof BradatoException) {
            return new TransportException(((BradatoException) cause).getErrorCode(), cause, "%s failed: %s", uri, message);
        }
        return new TransportException(TransportError.SEND_ERROR, cause, "%s failed: %s", uri, message);
    }
}
