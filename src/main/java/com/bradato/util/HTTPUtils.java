package com.bradato.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.ssl.SSLContexts;
import org.apache.http.util.EntityUtils;

import com.bradato.bus.PsbProperties;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.error.KernelError;
import com.bradato.sdk.error.PlatformError;

/**
 * HTTP client helpers for the platform's calls to its own nodes and to outside admin services.
 */
public final class HTTPUtils {

    /** The property naming the user that HTTP receivers require; none means no authentication. */
    private static final String ADMIN_USER_PROPERTY = "httpReceiverAdminUsername";

    /**
     * Built on first use and shared by every execute call. It is never closed here.
     */
    private static volatile CloseableHttpClient sharedClient;

    private HTTPUtils() {
    }

    /** @return true when the node's HTTP receivers require a user and password */
    public static boolean isAuthRequired() {
        return StringUtils.isNotBlank(PsbProperties.getProperty(ADMIN_USER_PROPERTY));
    }

    private static CloseableHttpClient client() {
        // The volatile field is read once on the fast path. It is read again under the lock, so
        // only one client is ever built.
        CloseableHttpClient c = sharedClient;
        if (c == null) {
            synchronized (HTTPUtils.class) {
                if (sharedClient == null) {
                    sharedClient = HttpClients.custom().useSystemProperties().build();
                }
                c = sharedClient;
            }
        }
        return c;
    }

    /**
     * Executes the request with a shared client; the response body is read into memory, so the
     * response needs no closing.
     *
     * @throws BradatoException if the request can not be sent or its answer not read
     */
    public static HttpResponse execute(HttpUriRequest request) throws BradatoException {
        // The response is closed on return, which releases its connection. The body is buffered
        // first so the returned response can still be read after that.
        try (CloseableHttpResponse resp = client().execute(request)) {
            HttpEntity entity = resp.getEntity();
            if (entity != null) {
                resp.setEntity(new BufferedHttpEntity(entity));
            }
            return resp;
        } catch (IOException e) {
            // Only failures to send or read end here. An error status comes back as a normal
            // response.
            throw new BradatoException(KernelError.NETWORK_ERROR, e, "HTTP request %s failed: %s", request.getURI(), e.getMessage());
        }
    }

    /**
     * Executes the request with a client of its own and returns the body of a successful answer as
     * a stream; closing the stream closes the connection and the client.
     *
     * @throws BradatoException if the server refuses the credentials (KernelError.UNAUTHORIZED) or
     *         answers with another error status (KernelError.NETWORK_ERROR)
     * @throws IOException if the request can not be sent
     */
    public static InputStream getConnectionClosingStream(HttpUriRequest request) throws IOException, BradatoException {
        // Each call gets its own client so that closing the stream can close the client. The
        // shared client must stay open.
        final CloseableHttpClient client = HttpClients.custom().useSystemProperties().build();
        // Once this is set, the returned stream owns the response and the client. Before that, any
        // exception, including the status checks and getContent, lets the finally blocks release
        // them.
        boolean handedOver = false;
        try {
            final CloseableHttpResponse resp = client.execute(request);
            try {
                int status = resp.getStatusLine().getStatusCode();
                // 401 and 403 are tested before the range check so that they report UNAUTHORIZED
                // rather than NETWORK_ERROR.
                if (status == HttpStatus.SC_UNAUTHORIZED || status == HttpStatus.SC_FORBIDDEN) {
                    throw new BradatoException(KernelError.UNAUTHORIZED, "Not authorized for %s: %s", request.getURI(), resp.getStatusLine());
                }
                // Any status outside 200 to 299 fails, including 1xx and 3xx.
                if (status < 200 || status >= 300) {
                    throw new BradatoException(KernelError.NETWORK_ERROR, "HTTP request %s failed: %s", request.getURI(), resp.getStatusLine());
                }
                HttpEntity entity = resp.getEntity();
                // A response without a body gives an empty stream, so callers never get null.
                InputStream body = entity != null ? entity.getContent() : new java.io.ByteArrayInputStream(new byte[0]);
                handedOver = true;
                return new FilterInputStream(body) {
                    @Override
                    public void close() throws IOException {
                        // The body is closed first, then the response, then the client. The
                        // finally makes sure the connection and client are released even if
                        // closing the body throws.
                        try {
                            super.close();
                        } finally {
                            IOUtils.close(resp);
                            IOUtils.close(client);
                        }
                    }
                };
            } finally {
                if (!handedOver) {
                    // Drains and closes the body before the response on every path that does not
                    // hand it over.
                    EntityUtils.consumeQuietly(resp.getEntity());
                    IOUtils.close(resp);
                }
            }
        } finally {
            if (!handedOver) {
                IOUtils.close(client);
            }
        }
    }

    /**
     * GETs the URL; see {@link #getConnectionClosingStream(HttpUriRequest)}.
     */
    public static InputStream getAsStream(String url) throws IOException, BradatoException {
        return getConnectionClosingStream(new HttpGet(url));
    }

    /**
     * Makes a client for a few requests, to be closed by the caller.
     *
     * @param host the host the credentials are for; null for any
     * @param port the port the credentials are for; null for any
     * @param user the user to authenticate as; null for none
     * @param password the user's password
     * @param trustStore a key store file holding the certificates to trust; null for the system's
     * @param trustStoreType the type of the key store (jks, pkcs12, ...); null for the default
     * @throws BradatoException if the trust store can not be read
     */
    public static CloseableHttpClient singleUseClient(String host, Integer port, String user, String password,
            String trustStore, String trustStoreType) throws BradatoException {
        // Proxy and TLS settings from the JVM system properties apply to this client.
        HttpClientBuilder builder = HttpClients.custom().useSystemProperties();
        if (user != null) {
            BasicCredentialsProvider credentials = new BasicCredentialsProvider();
            // A null host means any host. AuthScope needs an int port, so null maps to ANY_PORT.
            credentials.setCredentials(new AuthScope(host, port == null ? AuthScope.ANY_PORT : port),
                    new UsernamePasswordCredentials(user, password));
            builder.setDefaultCredentialsProvider(credentials);
        }
        if (StringUtils.isNotBlank(trustStore)) {
            try (InputStream in = new FileInputStream(new File(trustStore))) {
                KeyStore ks = KeyStore.getInstance(StringUtils.isNotBlank(trustStoreType) ? trustStoreType : KeyStore.getDefaultType());
                // The store is opened without a password.
                ks.load(in, null);
                // With a trust store given, only its certificates are trusted, in place of the
                // system's.
                SSLContext ssl = SSLContexts.custom().loadTrustMaterial(ks, null).build();
                builder.setSSLSocketFactory(new SSLConnectionSocketFactory(ssl));
            } catch (IOException | GeneralSecurityException e) {
                throw new BradatoException(PlatformError.CONFIGURATION_ERROR, e, "Cannot read the trust store %s: %s", trustStore, e.getMessage());
            }
        }
        // The caller owns the client and must close it.
        return builder.build();
    }
}
