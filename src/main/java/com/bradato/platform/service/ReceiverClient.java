/*
 * The factory of() fixes a client's target once, and send() then either hands the message to the
 * in-process node transport or turns it into XML and POSTs it. For the POST, send() turns the
 * reply, the HTTP status or an I/O failure into a platform message or a TransportException. All
 * clients share one pooled HTTP client, built on first remote use with limits read from platform
 * properties. Apart from that shared client, an instance holds only final fields, so it can be
 * reused for many sends.
 */
package com.bradato.platform.service;

import com.bradato.bus.PsbProperties;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.TransportException;
import com.bradato.sdk.error.KernelError;
import com.bradato.sdk.error.TransportError;
import com.bradato.sdk.esb.ExceptionResponse;
import com.bradato.sdk.esb.PlatformMessage;
import com.bradato.service.AieServiceInfo;
import com.bradato.service.AuthParams;
import com.bradato.util.MessageUtils;
import com.bradato.util.XMLSerializer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.apache.curator.x.discovery.ServiceInstance;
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
 * Sends messages to a receiver (such as "queryReceiver") of a node: inside the node that
 * registered the service through its node transport, to another node by POSTing the message as
 * XML to the receiver's path on its HTTP(S) receiver port, with the client's credentials, as the
 * node's HTTP transport servlet takes them.
 */
final class ReceiverClient {

    private static final XMLSerializer XML_SERIALIZER = XMLSerializer.getInstance();
    /**
     * Built lazily by client() and then shared by every instance in the process.
     */
    private static CloseableHttpClient httpClient = null;

    private final String receiver;
    /**
     * Null marks a receiver in this process; send and toString branch on it.
     */
    private final URI uri;
    private final AuthParams auth;

    private ReceiverClient(String receiver, URI uri, AuthParams auth) {
        this.receiver = receiver;
        this.uri = uri;
        this.auth = auth;
    }

    /**
     * @param instance the service instance, null for a service of this process
     * @param auth the credentials to send, or null for none
     */
    static ReceiverClient of(ServiceInstance<AieServiceInfo> instance, AuthParams auth, String receiver) {
        // Without an instance, any credentials passed are dropped, because in-process sends do not
        // use them.
        if (instance == null) {
            return new ReceiverClient(receiver, null, null);
        }
        Integer ssl = instance.getSslPort();
        boolean secure = ssl != null && ssl.intValue() > 0;
        URI uri = URI.create(String.format("%s://%s:%d/%s", secure ? "https" : "http", instance.getAddress(),
                secure ? ssl : instance.getPort(), receiver));
        return new ReceiverClient(receiver, uri, auth);
    }

    /**
     * Sends the message and waits for the receiver's reply.
     *
     * @return the reply, or null if there is none
     */
    PlatformMessage send(PlatformMessage msg) throws BradatoException {
        if (uri == null) {
            // The node transport delivers the message directly, skipping serialization, HTTP and
            // credentials.
            return MessageUtils.send(msg, "node://" + receiver);
        }
        HttpPost post = new HttpPost(uri);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try {
            // The whole message is serialized in memory first, so a write failure is reported
            // before any connection is opened.
            XML_SERIALIZER.serialize(msg, body, true);
        } catch (IOException e) {
            throw new TransportException(TransportError.SEND_ERROR, e, "Could not write message for %s", uri);
        }
        post.setEntity(new ByteArrayEntity(body.toByteArray(), ContentType.create("text/xml", StandardCharsets.UTF_8)));
        // Basic auth is added only for a non-empty username. A null password is sent as empty, so
        // user u without a password is encoded from "u:".
        if (auth != null && auth.getUsername() != null && !auth.getUsername().isEmpty()) {
            String token = auth.getUsername() + ":" + (auth.getPassword() == null ? "" : auth.getPassword());
            post.setHeader(HttpHeaders.AUTHORIZATION, "Basic " + Base64.getEncoder().encodeToString(token.getBytes(StandardCharsets.UTF_8)));
        }
        // Closing the response returns its connection to the pool.
        try (CloseableHttpResponse response = client().execute(post)) {
            int status = response.getStatusLine().getStatusCode();
            HttpEntity entity = response.getEntity();
            Object reply = null;
            ContentType type = entity == null ? null : ContentType.get(entity);
            // The body is parsed only when it may be XML. The entity must have a length other than
            // 0 (an unknown length of -1 still passes), the status must not be 204, and the
            // content type must be absent or have a MIME type containing "xml". So text/xml and
            // application/xml qualify, but text/html does not.
            if (entity != null && entity.getContentLength() != 0 && status != HttpStatus.SC_NO_CONTENT && (type == null || type.getMimeType().contains("xml"))) {
                try (InputStream in = entity.getContent()) {
                    reply = XML_SERIALIZER.deserialize(in);
                } catch (ClassNotFoundException e) {
                    throw new TransportException(KernelError.DESERIALIZATION_ERROR, e, "Unreadable reply from %s", uri);
                }
            } else {
                // Unparsed bodies are drained so the pooled connection can be reused; a null
                // entity is ignored.
                EntityUtils.consume(entity);
            }
            // An exception reply is checked before the status, so the receiver's own error is
            // reported rather than a generic HTTP error. Platform exceptions are rethrown
            // unchanged; others are wrapped.
            if (reply instanceof ExceptionResponse) {
                Throwable cause = ((ExceptionResponse) reply).getException();
                if (cause instanceof BradatoException) {
                    throw (BradatoException) cause;
                }
                throw new TransportException(TransportError.SEND_ERROR, cause, "%s failed: %s", uri, cause == null ? "unknown error" : cause.getMessage());
            }
            // A 401 becomes an authorization error rather than a generic status error.
            if (status == HttpStatus.SC_UNAUTHORIZED) {
                throw new TransportException(KernelError.UNAUTHORIZED, "Invalid or missing username/password for %s", uri);
            }
            // Any other status outside 2xx fails, even when an XML reply was read.
            if (status < 200 || status >= 300) {
                throw new TransportException(TransportError.SEND_ERROR, "HTTP status %d (%s) from %s", status, response.getStatusLine().getReasonPhrase(), uri);
            }
            // A 2xx reply with no body, or whose object is not a PlatformMessage, yields null.
            return reply instanceof PlatformMessage ? (PlatformMessage) reply : null;
        } catch (IOException e) {
            // I/O failures while executing, reading or closing the response become network errors
            // naming the URI.
            throw new TransportException(KernelError.NETWORK_ERROR, e, "Could not send message to %s: %s", uri, e.getMessage());
        }
    }

    /**
     * Synchronized so that concurrent first sends build only one client. The pool defaults to 64
     * connections in total and 16 per route unless the properties say otherwise.
     * useSystemProperties makes the client follow the JVM's proxy and SSL system properties.
     */
    private static synchronized CloseableHttpClient client() {
        if (httpClient == null) {
            PoolingHttpClientConnectionManager pool = new PoolingHttpClientConnectionManager();
            pool.setMaxTotal(PsbProperties.getProperty("httpClientTransport.maxConnections", 64).intValue());
            pool.setDefaultMaxPerRoute(PsbProperties.getProperty("httpClientTransport.maxConnectionsPerRoute", 16).intValue());
            httpClient = HttpClients.custom().setConnectionManager(pool).useSystemProperties().build();
        }
        return httpClient;
    }

    @Override
    public String toString() {
        // Shows the node-transport address for in-process clients and the POST URI for remote
        // ones.
        return uri == null ? "node://" + receiver : uri.toString();
    }
}
