/*
 * Runs the engine transport's reads and writes through a TLS SSLEngine, so bytes on the socket
 * channel are encrypted records and the superclass sees plain data. One constructor serves an
 * accepted channel in server mode and the other opens a client connection with HTTPS host checking
 * and an authorization string. Encrypted bytes pass through two buffers: peerNetData holds bytes
 * read but not yet unwrapped, and appNetData holds wrapped bytes not yet written. Both buffers
 * stay in fill mode between calls. Handshake steps are driven from read and write: delegated tasks
 * run inline, and a needed wrap during read or a needed unwrap during write switches direction.
 * Static helpers build a TLSv1.2 SSLContext from JKS key and trust stores named in
 * ModelSecurityInfo, or give null when SSL is off.
 */
package com.bradato.platform.engine;

import com.bradato.admin.api.model.config.ModelSecurityInfo;
import com.bradato.bus.PsbProperties;
import com.bradato.bus.Resources;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.error.ConfigurationError;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.concurrent.BlockingQueue;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManagerFactory;

public class SecureEngineTransport extends EngineTransport {

    /**
     * Property whose value, read through PsbProperties in isUseSSL, takes precedence over the
     * model's own use-SSL flag.
     */
    public static final String ENGINE_TRANSPORT_SSL_PROPERTY = "engine.transport.ssl";

    private final SSLEngine engine;

    /**
     * Encrypted bytes read from the channel but not yet unwrapped; every user flips then compacts,
     * and growNetDataBuffer may replace it with a larger buffer.
     */
    private ByteBuffer peerNetData;
    /**
     * Encrypted output of wrap waiting for the channel; its position is the count of pending
     * bytes, which flushed() checks.
     */
    private ByteBuffer appNetData;
    /**
     * Null on the server side; returned by getAuthorization.
     */
    private final String auth;

    /**
     * Server side: createEngine requires no client certificate. Both buffers are sized to the
     * session's packet buffer size, the largest TLS record the session expects.
     */
    protected SecureEngineTransport(SSLContext context, SocketChannel channel) throws IOException {
        super(channel);
        engine = createEngine(context, channel);
        engine.setUseClientMode(false);

        auth = null;

        appNetData = ByteBuffer.allocate(engine.getSession().getPacketBufferSize());
        peerNetData = ByteBuffer.allocate(engine.getSession().getPacketBufferSize());
    }

    /**
     * Client side: HTTPS endpoint identification makes the handshake check that the server
     * certificate matches host.
     */
    protected SecureEngineTransport(SSLContext context, BlockingQueue<EngineTransport> pool, String host, int port, String auth) throws IOException {
        super(pool, host, port);
        this.auth = auth;
        engine = context.createSSLEngine(host, port);
        engine.setUseClientMode(true);
        SSLParameters params = engine.getSSLParameters();
        params.setEndpointIdentificationAlgorithm("HTTPS");
        engine.setSSLParameters(params);

        appNetData = ByteBuffer.allocate(engine.getSession().getPacketBufferSize());
        peerNetData = ByteBuffer.allocate(engine.getSession().getPacketBufferSize());
    }

    @Override
    protected String getAuthorization() {
        return auth;
    }



    @Override
    public boolean flushed() {
        // Flushed only when no encrypted bytes are pending, the engine is not waiting to produce
        // handshake data, and the superclass is flushed too.
        return appNetData.position() == 0 && !needWrap() && super.flushed();
    }

    private boolean needUnwrap() {
        return engine.getHandshakeStatus() == SSLEngineResult.HandshakeStatus.NEED_UNWRAP;
    }

    private boolean needWrap() {
        return engine.getHandshakeStatus() == SSLEngineResult.HandshakeStatus.NEED_WRAP;
    }

    private void readNetData() throws IOException {
        // New bytes are appended after any partial record already held; end of stream (-1) becomes
        // an EOFException.
        int amount = channel.read(peerNetData);
        if (amount == -1) {
            throw new EOFException();
        } else if (amount != 0) {
            bytesIn += amount;
        }
    }

    /**
     * Unlike writeNetData, loops until every pending byte is written; compact in finally restores
     * fill mode even if write throws.
     */
    private void flushNetData() throws IOException {
        appNetData.flip();
        try {
            while (appNetData.hasRemaining()) {
                bytesOut += channel.write(appNetData);
            }
        } finally {
            appNetData.compact();
        }
    }

    /**
     * Writes once, as much as the channel takes; compact moves any remainder to the front for the
     * next call.
     */
    private void writeNetData() throws IOException {
        if (appNetData.position() != 0) {
            appNetData.flip();
            try {
                bytesOut += channel.write(appNetData);
            } finally {
                appNetData.compact();
            }
        }
    }

    // Unwraps incoming data into the input buffer; a pending handshake wrap switches the transport to writing.
    @Override
    protected void read(ByteBuffer dest) throws IOException {
        // Unwrapping repeats until unwrap returns false, which happens on buffer underflow or on a
        // close with no handshake left.
        readNetData();
        while (unwrap()) {
            switch (engine.getHandshakeStatus()) {
                case NEED_TASK:
                    doTasks();
                    break;
                // Pending output goes out first to free room, then a wrap with zero source buffers
                // makes handshake bytes only, and setWritable hands control to the write side.
                case NEED_WRAP:
                    writeNetData();
                    wrap(queue, 0, 0);
                    setWritable();
                    return;
            }
        }
    }

    @Override
    protected void write(ByteBuffer[] buffers, int offset, int length) throws IOException {
        // Sending pending bytes first leaves room in appNetData for the new wrap output.
        writeNetData();
        wrap(buffers, offset, length);
        switch (engine.getHandshakeStatus()) {
            case NEED_TASK:
                doTasks();
                break;
            // When key is null, the handshake reply is read here. Compacting input puts it in fill
            // mode for unwrap, and the flip in finally restores it.
            case NEED_UNWRAP:
                if (key == null) {
                    input.compact();

                    try {
                        // If buffered peer bytes already advance the handshake, stop; otherwise
                        // send the handshake bytes and read more from the channel.
                        if (unwrap()) {
                            return;
                        }

                        flushNetData();
                        readNetData();
                    } finally {
                        input.flip();
                    }
                }
                break;
        }
    }

    private boolean unwrap() throws IOException {
        peerNetData.flip();
        // Decrypts from peerNetData into input; compact keeps any partial record for the next
        // read.
        SSLEngineResult result = engine.unwrap(peerNetData, input);
        peerNetData.compact();
        switch (result.getStatus()) {
            case CLOSED:
                // After close, keep looping only while a closing handshake is still in progress.
                return result.getHandshakeStatus() != SSLEngineResult.HandshakeStatus.NOT_HANDSHAKING;
            case BUFFER_OVERFLOW:
                // input cannot hold a decrypted record; treated as fatal.
                throw new IllegalStateException("input: remaining=" + input.remaining() + ", capacity=" + input.capacity());
            case BUFFER_UNDERFLOW:
                // Not enough bytes for a whole record: make sure one packet fits, and return false
                // so the caller waits for more data.
                growNetDataBuffer(engine.getSession().getPacketBufferSize());
                return false;
            default:
                return true;
        }
    }

    /**
     * Only grows. Example: capacity 16709 and a packet size of 33093 give a new buffer with the
     * unconsumed bytes at the front, left in fill mode.
     */
    private void growNetDataBuffer(int newSize) {
        if (newSize > peerNetData.capacity()) {
            ByteBuffer b = ByteBuffer.allocate(newSize);
            peerNetData.flip();
            b.put(peerNetData);
            peerNetData = b;
        }
    }

    private boolean wrap(ByteBuffer[] buffers, int offset, int length) throws IOException {
        SSLEngineResult result = engine.wrap(buffers, offset, length, appNetData);
        switch (result.getStatus()) {
            case CLOSED:
                return true;
            case BUFFER_OVERFLOW:
                return false;
            default:
                return true;
        }
    }

    private void doTasks() {
        // Tasks run on the calling thread, which waits until the engine has none left.
        for (Runnable task = engine.getDelegatedTask(); task != null; task = engine.getDelegatedTask()) {
            task.run();
        }
    }

    @Override
    public String toString() {
        StringBuilder buffer = new StringBuilder();
        buffer.append(super.toString());
        if (needWrap()) {
            buffer.append(", needWrap");
        }
        if (needUnwrap()) {
            buffer.append(", needUnwrap");
        }
        // Positions show the counts of pending encrypted bytes in each direction.
        buffer.append(", peerNetData=").append(peerNetData.position());
        buffer.append(", appNetData=").append(appNetData.position());
        return buffer.toString();
    }

    /**
     * Any failure to get a TLSv1.2 context becomes an unchecked exception.
     */
    static SSLContext createSSLContext() {
        try {
            return SSLContext.getInstance("TLSv1.2");
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    private static SSLEngine createEngine(SSLContext context, SocketChannel channel) {
        // The peer's address and port are passed as session hints.
        SSLEngine engine = context.createSSLEngine(channel.socket().getInetAddress().getHostAddress(), channel.socket().getPort());
        engine.setNeedClientAuth(false);
        engine.setEnabledProtocols(new String[] {"TLSv1.2"});
        return engine;
    }

    /**
     * A null sec always means no SSL; otherwise the property decides, defaulting to
     * sec.isUseSSL().
     */
    public static boolean isUseSSL(ModelSecurityInfo sec) {
        if (sec != null) {
            return PsbProperties.getProperty(ENGINE_TRANSPORT_SSL_PROPERTY, sec.isUseSSL());
        }
        return false;
    }

    /**
     * A null result means SSL is off. The null SecureRandom in init selects the default source.
     */
    public static SSLContext getSSLContext(ModelSecurityInfo sec) throws BradatoException {
        try {
            if (! isUseSSL(sec)) {
                return null;
            }

            KeyManagerFactory keyStore = initKeyManager(sec);
            TrustManagerFactory trustStore = initTrustStore(sec);

            SSLContext context = createSSLContext();
            context.init(keyStore.getKeyManagers(), trustStore.getTrustManagers(), null);
            return context;
        } catch (KeyManagementException e) {
            throw new BradatoException(ConfigurationError.INVALID_CONFIGURATION, e, "SSL Key Initialization Failed");
        }
    }

    /**
     * A null from Resources means the file was not found, reported with its path.
     */
    private static URI getKeyStoreUri(String path) throws BradatoException {
        URI keyStore = Resources.getConfigResourceUri(path);
        if (keyStore != null) {
            return keyStore;
        }
        throw new BradatoException(ConfigurationError.INVALID_CONFIGURATION, "Could not locate key store file %s", path);
    }


    /**
     * Opened as JKS. Any failure, such as a missing file or wrong password, becomes a
     * configuration error; the stream is closed in finally.
     */
    private static KeyStore getKeyStore(String path, String password) throws BradatoException {
        try {
            InputStream in = getKeyStoreUri(path).toURL().openStream();
            try {
                KeyStore ks = KeyStore.getInstance("JKS");
                ks.load(in, password.toCharArray());
                return ks;
            } finally {
                in.close();
            }
        } catch (Exception e) {
            throw new BradatoException(ConfigurationError.INVALID_CONFIGURATION, e, "Failed to initialize keystore for path [%s]", path);
        }
    }

    /**
     * The store password opens the store; the key password recovers its private keys.
     */
    private static KeyManagerFactory initKeyManager(ModelSecurityInfo sec) throws BradatoException {
        try {
            KeyManagerFactory keyStore = KeyManagerFactory.getInstance("SunX509");
            keyStore.init(getKeyStore(sec.getKeyStoreFileName(), sec.getStorePassword()), sec.getKeyPassword().toCharArray());
            return keyStore;
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (KeyStoreException e) {
            throw new BradatoException(ConfigurationError.INVALID_CONFIGURATION, e, "Failed to initialize key store");
        } catch (UnrecoverableKeyException e) {
            throw new BradatoException(ConfigurationError.INVALID_CONFIGURATION, e, "Unrecoverable Key");
        }
    }

    /**
     * The certificates in this store decide which peers the handshake accepts.
     */
    private static TrustManagerFactory initTrustStore(ModelSecurityInfo sec) throws BradatoException {
        try {
            TrustManagerFactory trustStore = TrustManagerFactory.getInstance("SunX509");
            trustStore.init(getKeyStore(sec.getTrustStoreFileName(), sec.getTrustPassword()));
            return trustStore;
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (KeyStoreException e) {
            throw new BradatoException(ConfigurationError.INVALID_CONFIGURATION, e, "Failed to initialize trust store");
        }
    }

}
