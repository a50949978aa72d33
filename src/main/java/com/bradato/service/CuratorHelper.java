package com.bradato.service;

import com.bradato.bus.PsbProperties;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.framework.imps.CuratorFrameworkState;
import org.apache.curator.retry.ExponentialBackoffRetry;

/**
 * Holds the ZooKeeper connection of the process. The connection string is the one set with
 * {@link #setConnectionInfo(String)} (tools pass their <code>-z</code> option), else the
 * <code>zookeeper.connection</code> property, else <code>localhost:2181</code>.
 */
public final class CuratorHelper {

    /** Property naming the ZooKeeper connection string. */
    public static final String PROP_CONNECTION = "zookeeper.connection";

    public static final String DEFAULT_CONNECTION = "localhost:2181";

    /** Property giving the session timeout in milliseconds. */
    public static final String PROP_SESSION_TIMEOUT = "zookeeper.session.timeout";

    /** Property giving the connection timeout in milliseconds. */
    public static final String PROP_CONNECTION_TIMEOUT = "zookeeper.connection.timeout";

    private static String connectionInfo = null;
    private static CuratorFramework client = null;

    private CuratorHelper() {
    }

    public static synchronized String getConnectionInfo() {
        if (connectionInfo != null) {
            return connectionInfo;
        }
        return PsbProperties.getProperty(PROP_CONNECTION, DEFAULT_CONNECTION);
    }

    /**
     * Sets the connection string; a client opened for another connection string is closed, so
     * the next {@link #getClient()} connects to the new one.
     */
    public static synchronized void setConnectionInfo(String value) {
        if (client != null && !getConnectionInfo().equals(value)) {
            client.close();
            client = null;
        }
        connectionInfo = value;
    }

    /** @return true if a connection string was set or configured by property */
    public static synchronized boolean isConfigured() {
        return connectionInfo != null || PsbProperties.getProperty(PROP_CONNECTION) != null;
    }

    /** @return a new, started client for the connection string; the caller closes it */
    public static CuratorFramework newClient(String connection) {
        CuratorFramework c = CuratorFrameworkFactory.builder()
                .connectString(connection)
                .sessionTimeoutMs(PsbProperties.getProperty(PROP_SESSION_TIMEOUT, 60000).intValue())
                .connectionTimeoutMs(PsbProperties.getProperty(PROP_CONNECTION_TIMEOUT, 15000).intValue())
                .retryPolicy(new ExponentialBackoffRetry(1000, 3))
                .build();
        c.start();
        return c;
    }

    /** @return the shared client of the process, started on first use */
    public static synchronized CuratorFramework getClient() {
        if (client == null || client.getState() == CuratorFrameworkState.STOPPED) {
            client = newClient(getConnectionInfo());
        }
        return client;
    }

    /** Closes the shared client; the next {@link #getClient()} opens a new one. */
    public static synchronized void close() {
        if (client != null) {
            client.close();
            client = null;
        }
    }
}
