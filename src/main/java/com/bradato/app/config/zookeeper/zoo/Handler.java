/*
 * Serves zoo: URLs as in-memory connections reading through the client set by register().
 * openConnection captures that client and the URL path at call time. The returned connection reads
 * the node's data and Stat on first use and caches them, so stream, length and modification-time
 * calls share one read. A missing node gives FileNotFoundException, other ZooKeeper errors an
 * IOException, and interruption also restores the thread's flag.
 */
package com.bradato.app.config.zookeeper.zoo;

import com.bradato.global.GlobalStateClient;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.data.Stat;

/**
 * Stream handler for <code>zoo:</code> URLs: <code>zoo:/a/b</code> reads the data of the node
 * <code>a/b</code> of the registered {@link GlobalStateClient}, so configuration files deployed in
 * ZooKeeper can be opened like any URL.
 */
public class Handler extends URLStreamHandler {

    public static final String PROTOCOL = "zoo";

    /** The package prefix under which the JVM finds this handler as {@code <prefix>.zoo.Handler}. */
    private static final String HANDLER_PACKAGE = "com.bradato.app.config.zookeeper";

    /**
     * openConnection reads this once into a local, so a later register affects only connections
     * opened after it.
     */
    private static volatile GlobalStateClient client = null;

    /** Makes <code>zoo:</code> URLs read through the given client. */
    public static void register(GlobalStateClient globalStateClient) {
        client = globalStateClient;
        com.bradato.bus.classpath.Handler.registerPackage(HANDLER_PACKAGE);
    }

    @Override
    protected URLConnection openConnection(URL u) throws IOException {
        final GlobalStateClient c = client;
        if (c == null) {
            throw new IOException("No ZooKeeper client registered for " + u);
        }
        // The path is taken verbatim from the URL, leading slash included; "zoo:/a/b" gives
        // "/a/b".
        final String path = u.getPath();
        return new URLConnection(u) {
            private byte[] data = null;
            private Stat stat = null;

            @Override
            public void connect() throws IOException {
                // A failed read leaves data null, so the next call tries ZooKeeper again; a
                // successful read is cached.
                if (data == null) {
                    try {
                        Stat s = new Stat();
                        byte[] d = c.getData(path, null, s);
                        stat = s;
                        // A node with no data reads as an empty stream of length 0.
                        data = d == null ? new byte[0] : d;
                    } catch (KeeperException.NoNodeException e) {
                        throw new FileNotFoundException(url.toString());
                    } catch (KeeperException e) {
                        throw new IOException("Failed to read " + url, e);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        throw new IOException("Interrupted while reading " + url, e);
                    }
                    connected = true;
                }
            }

            @Override
            public InputStream getInputStream() throws IOException {
                connect();
                return new ByteArrayInputStream(data);
            }

            @Override
            public int getContentLength() {
                try {
                    connect();
                    return data.length;
                } catch (IOException e) {
                    // -1 here and 0 below are URLConnection's values for an unknown length and an
                    // unknown modification time.
                    return -1;
                }
            }

            @Override
            public long getLastModified() {
                try {
                    connect();
                    // ZooKeeper's mtime is in milliseconds since the epoch, the unit
                    // getLastModified uses.
                    return stat.getMtime();
                } catch (IOException e) {
                    return 0L;
                }
            }
        };
    }
}
