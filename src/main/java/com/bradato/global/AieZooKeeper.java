/*
 * Adapts a Curator client to GlobalStateClient, mapping every path relative to a root and turning
 * Curator's broad exceptions into the KeeperException and InterruptedException the interface
 * declares. A top client comes either from createProjectZookeeper, which connects and owns its
 * Curator, or from forCurator, which borrows one. getChild makes clients over the same Curator
 * with a deeper root and a link back to their maker. Closing walks up those links to the top
 * client, which shuts the Curator down only if it owns it.
 */
package com.bradato.global;

import com.bradato.bus.PsbProperties;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.error.PlatformError;
import com.bradato.service.CuratorHelper;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.utils.ZKPaths;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.data.Stat;

/**
 * The {@link GlobalStateClient} over ZooKeeper, through Curator. The top client, made by
 * {@link #createProjectZookeeper(String)}, is rooted at <code>/bradato</code>, under which every
 * project keeps its state in <code>projects/&lt;name&gt;</code>.
 */
public class AieZooKeeper implements GlobalStateClient {

    /** The ZooKeeper path under which all global state lives. */
    public static final String ROOT = "/bradato";

    /**
     * Shared by a top client and every child made from it, so all of them use one session.
     */
    private final CuratorFramework curator;
    private final String root;
    /**
     * Null only for a top client; close and getParentClient follow it.
     */
    private final AieZooKeeper parent;
    /**
     * True only for clients made by createProjectZookeeper, and it decides whether close shuts the
     * Curator down.
     */
    private final boolean ownsCurator;
    /**
     * Volatile so a close on one thread is seen on another; once set, repeat closes of the top
     * client do nothing.
     */
    private volatile boolean closed = false;

    protected AieZooKeeper(CuratorFramework curator, String root, AieZooKeeper parent, boolean ownsCurator) {
        this.curator = curator;
        this.root = ZKPaths.makePath(root, "");
        this.parent = parent;
        this.ownsCurator = ownsCurator;
    }

    /**
     * @return a client rooted at <code>/bradato</code> over a started Curator client that stays
     *         the caller's: closing the returned client leaves it open
     */
    public static GlobalStateClient forCurator(CuratorFramework curator) {
        return new AieZooKeeper(curator, ROOT, null, false);
    }

    /**
     * Connects to ZooKeeper and makes it the connection of this process (see {@link CuratorHelper}).
     *
     * @param connectionInfo the ZooKeeper connection string (host:port,...)
     * @return a started client rooted at <code>/bradato</code>, which the caller closes
     * @throws BradatoException if no connection can be made in time
     */
    public static GlobalStateClient createProjectZookeeper(String connectionInfo) throws BradatoException {
        // Records the connection string with CuratorHelper before the client is built, making it
        // this process's connection.
        CuratorHelper.setConnectionInfo(connectionInfo);
        CuratorFramework curator = CuratorHelper.newClient(connectionInfo);
        // Waits up to the configured timeout, 15000 ms when the property is unset; the value is
        // cast to int for blockUntilConnected.
        long timeout = PsbProperties.getProperty(CuratorHelper.PROP_CONNECTION_TIMEOUT, 15000).longValue();
        boolean connected;
        try {
            connected = curator.blockUntilConnected((int) timeout, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            // Closes the unconnected client and restores the interrupt flag before reporting, so
            // callers further up still see the interrupt.
            curator.close();
            Thread.currentThread().interrupt();
            throw new BradatoException(PlatformError.INTERRUPTED_ERROR, e, "Interrupted while connecting to ZooKeeper at %s", connectionInfo);
        }
        if (!connected) {
            curator.close();
            throw new BradatoException(PlatformError.FAILED_READ_FROM_CONFIG_SERVER, "Could not connect to ZooKeeper at %s within %d ms", connectionInfo, timeout);
        }
        // Owns the Curator, so closing this client closes the connection.
        return new AieZooKeeper(curator, ROOT, null, true);
    }

    @Override
    public String resolve(String path) {
        // A null, empty or single-slash path means the root itself.
        if (path == null || path.isEmpty() || "/".equals(path)) {
            return root;
        }
        // One leading slash is dropped so absolute-looking paths stay under the root: with root
        // /bradato, both projects/a and /projects/a give /bradato/projects/a.
        return ZKPaths.makePath(root, path.startsWith("/") ? path.substring(1) : path);
    }

    @Override
    public String getRootPath() {
        return root;
    }

    @Override
    public GlobalStateClient getChild(String path) {
        // Shares the Curator without owning it; the child's root is this client's resolved path,
        // and this client becomes its parent.
        return new AieZooKeeper(curator, resolve(path), this, false);
    }

    @Override
    public GlobalStateClient getParentClient() {
        return parent != null ? parent : this;
    }

    @Override
    public CuratorFramework getCurator() {
        return curator;
    }

    @Override
    public long getSessionId() {
        try {
            // The underlying client calls can throw checked exceptions, which are turned into
            // IllegalStateException here.
            return curator.getZookeeperClient().getZooKeeper().getSessionId();
        } catch (Exception e) {
            throw new IllegalStateException("No ZooKeeper session", e);
        }
    }

    @Override
    public String create(String path, byte[] data, CreateMode mode) throws KeeperException, InterruptedException {
        try {
            return curator.create().withMode(mode).forPath(resolve(path), data);
        } catch (Exception e) {
            throw rethrow(e);
        }
    }

    @Override
    public String createWithParents(String path, byte[] data, CreateMode mode) throws KeeperException, InterruptedException {
        try {
            return curator.create().creatingParentsIfNeeded().withMode(mode).forPath(resolve(path), data);
        } catch (Exception e) {
            throw rethrow(e);
        }
    }

    @Override
    public Stat exists(String path, Watcher watcher) throws KeeperException, InterruptedException {
        String abs = resolve(path);
        try {
            return watcher == null ? curator.checkExists().forPath(abs) : curator.checkExists().usingWatcher(watcher).forPath(abs);
        } catch (Exception e) {
            throw rethrow(e);
        }
    }

    @Override
    public byte[] getData(String path, Watcher watcher, Stat stat) throws KeeperException, InterruptedException {
        String abs = resolve(path);
        // A fresh Stat is used when the caller passes none, so the read always has one to fill.
        Stat s = stat != null ? stat : new Stat();
        try {
            return watcher == null ? curator.getData().storingStatIn(s).forPath(abs)
                    : curator.getData().storingStatIn(s).usingWatcher(watcher).forPath(abs);
        } catch (Exception e) {
            throw rethrow(e);
        }
    }

    @Override
    public Stat setData(String path, byte[] data, int version) throws KeeperException, InterruptedException {
        try {
            // As in ZooKeeper, a version of -1 matches any version; any other version must match
            // the node's, or a KeeperException is thrown.
            return curator.setData().withVersion(version).forPath(resolve(path), data);
        } catch (Exception e) {
            throw rethrow(e);
        }
    }

    @Override
    public List<String> getChildren(String path, Watcher watcher) throws KeeperException, InterruptedException {
        String abs = resolve(path);
        try {
            return watcher == null ? curator.getChildren().forPath(abs) : curator.getChildren().usingWatcher(watcher).forPath(abs);
        } catch (Exception e) {
            throw rethrow(e);
        }
    }

    @Override
    public void delete(String path, int version) throws KeeperException, InterruptedException {
        try {
            curator.delete().withVersion(version).forPath(resolve(path));
        } catch (Exception e) {
            throw rethrow(e);
        }
    }

    @Override
    public void deleteRecursive(String path) throws KeeperException, InterruptedException {
        try {
            // Deletes the children first, then the node; a NoNodeException from this call is
            // swallowed below, so a missing node counts as deleted.
            curator.delete().deletingChildrenIfNeeded().forPath(resolve(path));
        } catch (KeeperException.NoNodeException e) {
            // already gone
        } catch (Exception e) {
            throw rethrow(e);
        }
    }

    /** Closes the connection; a client made with {@link #getChild(String)} closes its parent. */
    @Override
    public void close() {
        // A child hands close to its parent, so closing any client made by getChild closes the
        // chain up to the top client.
        if (parent != null) {
            parent.close();
        } else if (!closed) {
            closed = true;
            // A client from forCurator only marks itself closed, leaving the caller's Curator
            // open.
            if (ownsCurator) {
                curator.close();
            }
        }
    }

    @Override
    public String toString() {
        // With root /bradato/projects/a and connection host:2181 this gives
        // zookeeper(host:2181)/bradato/projects/a.
        return String.format("zookeeper(%s)%s", curator.getZookeeperClient().getCurrentConnectionString(), root);
    }

    /**
     * Returns a KeeperException so callers write throw rethrow(e), which the compiler accepts as
     * ending the method; interrupts and runtime exceptions are thrown as they are, and any other
     * checked exception is wrapped in IllegalStateException.
     */
    private static KeeperException rethrow(Exception e) throws InterruptedException {
        if (e instanceof KeeperException) {
            return (KeeperException) e;
        }
        if (e instanceof InterruptedException) {
            throw (InterruptedException) e;
        }
        if (e instanceof RuntimeException) {
            throw (RuntimeException) e;
        }
        throw new IllegalStateException(e);
    }
}
