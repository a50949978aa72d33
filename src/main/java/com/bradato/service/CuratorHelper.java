package com.bradato.service;

import com.bradato.bus.PsbProperties;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.List;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.framework.imps.CuratorFrameworkState;
import org.apache.curator.retry.ExponentialBackoffRetry;
import org.apache.curator.utils.ZookeeperFactory;
import org.apache.zookeeper.ClientCnxn;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.client.StaticHostProvider;

/**
 * Holds the ZooKeeper connection of the process. The connection string is the one set with
 * {@link #setConnectionInfo(String)} (tools pass their <code>-z</code> option), else the
 * <code>zookeeper.connection</code> property, else <code>localhost:2181</code>.
 */
public final class CuratorHelper {

    /** Property naming the ZooKeeper connection string. */
    public static final String PROP_CONNECTION = "zookeeper.connection";

    /**
     * Used only when neither setConnectionInfo nor the zookeeper.connection property gives a
     * value.
     */
    public static final String DEFAULT_CONNECTION = "localhost:2181";

    /** Property giving the session timeout in milliseconds. */
    public static final String PROP_SESSION_TIMEOUT = "zookeeper.session.timeout";

    /** Property giving the connection timeout in milliseconds. */
    public static final String PROP_CONNECTION_TIMEOUT = "zookeeper.connection.timeout";

    /**
     * Both are guarded by the class lock. A null connectionInfo means the property fallback
     * applies. The client is replaced rather than reused once it is stopped or the connection
     * string changes.
     */
    private static String connectionInfo = null;
    private static CuratorFramework client = null;

    /** Makes the ZooKeeper clients of Curator, with server addresses they can connect to. */
    private static final ZookeeperFactory ZOOKEEPER_FACTORY = new ZookeeperFactory() {
        @Override
        public ZooKeeper newZooKeeper(String connectString, int sessionTimeout, Watcher watcher, boolean canBeReadOnly) throws Exception {
            // The addresses are resolved as soon as the client exists, so connection attempts made
            // after this see the resolved addresses.
            ZooKeeper zk = new ZooKeeper(connectString, sessionTimeout, watcher, canBeReadOnly);
            resolveServerAddresses(zk);
            return zk;
        }
    };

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
        // This compares with the effective string, including the property fallback, so setting the
        // string already in use keeps the open client. A null value always closes an open client
        // and falls back to the property.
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
        // Not synchronized: each call makes an independent client. The timeouts default to a 60000
        // ms session and a 15000 ms connection. Retries back off exponentially from 1000 ms, with
        // at most 3 retries.
        CuratorFramework c = CuratorFrameworkFactory.builder()
                .connectString(connection)
                .sessionTimeoutMs(PsbProperties.getProperty(PROP_SESSION_TIMEOUT, 60000).intValue())
                .connectionTimeoutMs(PsbProperties.getProperty(PROP_CONNECTION_TIMEOUT, 15000).intValue())
                .retryPolicy(new ExponentialBackoffRetry(1000, 3))
                .zookeeperFactory(ZOOKEEPER_FACTORY)
                .build();
        c.start();
        return c;
    }

    /** @return the shared client of the process, started on first use */
    public static synchronized CuratorFramework getClient() {
        // A client closed elsewhere (state STOPPED) is replaced rather than handed out.
        if (client == null || client.getState() == CuratorFrameworkState.STOPPED) {
            client = newClient(getConnectionInfo());
        }
        return client;
    }

    /**
     * The ZooKeeper 3.4 client keeps its servers as unresolved addresses and later reads the host
     * back from their text, whose form changed in Java 14 ("host/&lt;unresolved&gt;:port"), so
     * on newer JVMs it never connects. The server addresses of a new client are resolved here;
     * a client without such internals is left as it is.
     */
    @SuppressWarnings("unchecked")
    static void resolveServerAddresses(ZooKeeper zk) {
        try {
            Field cnxnField = ZooKeeper.class.getDeclaredField("cnxn");
            cnxnField.setAccessible(true);
            Field providerField = ClientCnxn.class.getDeclaredField("hostProvider");
            providerField.setAccessible(true);
            Object provider = providerField.get(cnxnField.get(zk));
            // Any other kind of host provider is left as it is.
            if (!(provider instanceof StaticHostProvider)) {
                return;
            }
            Field addressesField = StaticHostProvider.class.getDeclaredField("serverAddresses");
            addressesField.setAccessible(true);
            List<InetSocketAddress> addresses = (List<InetSocketAddress>) addressesField.get(provider);
            // Entries are set in place in the provider's own list, so the provider uses the
            // resolved addresses and the list keeps its size and order.
            for (int i = 0; i < addresses.size(); i++) {
                InetSocketAddress address = addresses.get(i);
                if (address.isUnresolved()) {
                    InetSocketAddress resolved = new InetSocketAddress(address.getHostString(), address.getPort());
                    // If the host still does not resolve, the entry stays unresolved rather than
                    // being dropped.
                    if (!resolved.isUnresolved()) {
                        addresses.set(i, resolved);
                    }
                }
            }
        } catch (NoSuchFieldException | IllegalAccessException | RuntimeException e) {
            // another client version: it resolves its addresses itself
        }
    }

    /** Closes the shared client; the next {@link #getClient()} opens a new one. */
    public static synchronized void close() {
        if (client != null) {
            client.close();
            client = null;
        }
    }
}
