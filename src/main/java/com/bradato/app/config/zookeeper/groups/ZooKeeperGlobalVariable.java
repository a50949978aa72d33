/*
 * Stores one shared string variable as the data of a ZooKeeper node, where a missing node means
 * null. set and compareAndSet create the node with the instance's CreateMode, so a subclass can
 * make the value persistent or tied to the session. getCurrentValue reads directly, and listen
 * attaches a Curator NodeCache per listener, which close stops. compareAndSet uses the node's
 * version so that concurrent writers cannot both succeed.
 */
package com.bradato.app.config.zookeeper.groups;

import com.bradato.admin.api.model.config.GlobalVariable;
import com.bradato.admin.api.model.config.VariableListener;
import com.bradato.global.GlobalStateClient;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.error.PlatformError;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.curator.framework.recipes.cache.ChildData;
import org.apache.curator.framework.recipes.cache.NodeCache;
import org.apache.curator.framework.recipes.cache.NodeCacheListener;
import org.apache.curator.utils.CloseableUtils;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.data.Stat;

/**
 * A variable shared by the nodes of a project: the data of the node
 * <code>globals/variables/&lt;name&gt;</code>; no node means a null value.
 */
public class ZooKeeperGlobalVariable implements GlobalVariable {

    protected final GlobalStateClient client;
    protected final String name;
    private final String path;
    /**
     * PERSISTENT for the public constructor; a subclass may pass another mode, which applies only
     * when this class creates the node.
     */
    private final CreateMode mode;
    /**
     * One NodeCache per listen call, guarded by the instance lock and released by close.
     */
    private final List<NodeCache> caches = new ArrayList<NodeCache>();

    public ZooKeeperGlobalVariable(GlobalStateClient client, String name) {
        this(client, name, "globals/variables/", CreateMode.PERSISTENT);
    }

    protected ZooKeeperGlobalVariable(GlobalStateClient client, String name, String parent, CreateMode mode) {
        if (name == null || name.isEmpty() || name.indexOf('/') != -1) {
            throw new IllegalArgumentException("variable names can not contain slashes: " + name);
        }
        this.client = client;
        this.name = name;
        // The parent prefix must end in a slash: "globals/variables/" + "x" gives
        // "globals/variables/x".
        this.path = parent + name;
        this.mode = mode;
    }

    /**
     * Calls the listener with the current value now and with every new value after, from a
     * ZooKeeper event thread.
     */
    @Override
    public synchronized void listen(final VariableListener listener) throws BradatoException {
        final NodeCache cache = new NodeCache(client.getCurator(), client.resolve(path));
        cache.getListenable().addListener(new NodeCacheListener() {
            @Override
            public void nodeChanged() {
                listener.changed(decode(cache.getCurrentData()));
            }
        });
        try {
            // Passing true makes start read the node before returning, so the getCurrentData call
            // below sees the current value.
            cache.start(true);
        } catch (Exception e) {
            CloseableUtils.closeQuietly(cache);
            throw new BradatoException(PlatformError.FAILED_READ_FROM_CONFIG_SERVER, e, "Failed to watch global variable %s", name);
        }
        caches.add(cache);
        // The first value is delivered on the calling thread; later values come through the cache
        // listener.
        listener.changed(decode(cache.getCurrentData()));
    }

    /** Sets the value; null removes it. */
    @Override
    public void set(String value) throws BradatoException {
        try {
            if (value == null) {
                try {
                    client.delete(path, -1);
                } catch (KeeperException.NoNodeException e) {
                    // already null
                }
                return;
            }
            byte[] data = value.getBytes(StandardCharsets.UTF_8);
            try {
                // Update first; on NoNodeException the node is created with this instance's mode,
                // and if another process created it meanwhile, NodeExistsException leads to a
                // second update.
                client.setData(path, data, -1);
            } catch (KeeperException.NoNodeException e) {
                try {
                    client.createWithParents(path, data, mode);
                } catch (KeeperException.NodeExistsException race) {
                    client.setData(path, data, -1);
                }
            }
        } catch (KeeperException | InterruptedException e) {
            throw error(e, "set");
        }
    }

    @Override
    public String getCurrentValue() throws BradatoException {
        try {
            return new String(client.getData(path, null, null), StandardCharsets.UTF_8);
        } catch (KeeperException.NoNodeException e) {
            return null;
        } catch (KeeperException | InterruptedException e) {
            throw error(e, "read");
        }
    }

    /**
     * Sets the value only if it is the expected one (null meaning no value), atomically across
     * the nodes.
     */
    @Override
    public boolean compareAndSet(String expectedValue, String newValue) throws BradatoException {
        try {
            // The read fills stat with the node's version, and the write then passes that version.
            // Example: expected "a", the node holds "a" at version 3, then another process sets
            // "b" (version 4); setData with version 3 throws BadVersionException, and the method
            // returns false.
            Stat stat = new Stat();
            String current;
            try {
                current = new String(client.getData(path, null, stat), StandardCharsets.UTF_8);
            } catch (KeeperException.NoNodeException e) {
                current = null;
                // A cleared stat marks the node as missing, so the branch below creates it rather
                // than writing by version.
                stat = null;
            }
            if (!Objects.equals(expectedValue, current)) {
                return false;
            }
            if (stat == null) {
                // Expected null, node missing and new value null: nothing is written and the call
                // still reports success.
                if (newValue != null) {
                    client.createWithParents(path, newValue.getBytes(StandardCharsets.UTF_8), mode);
                }
            } else if (newValue == null) {
                // Deleting with the read version fails if the value changed since the read.
                client.delete(path, stat.getVersion());
            } else {
                client.setData(path, newValue.getBytes(StandardCharsets.UTF_8), stat.getVersion());
            }
            return true;
        } catch (KeeperException.NodeExistsException | KeeperException.BadVersionException | KeeperException.NoNodeException e) {
            // another node changed the value in between
            return false;
        } catch (KeeperException | InterruptedException e) {
            throw error(e, "update");
        }
    }

    /** Stops the listeners registered through this instance. */
    @Override
    public synchronized void close() {
        for (NodeCache cache : caches) {
            // Closing a cache stops its listener. Caches are not removed from ZooKeeper, and the
            // variable's value is left unchanged.
            CloseableUtils.closeQuietly(cache);
        }
        caches.clear();
    }

    private static String decode(ChildData data) {
        // A missing node (null ChildData) and a node without data both decode to null.
        return data == null || data.getData() == null ? null : new String(data.getData(), StandardCharsets.UTF_8);
    }

    private BradatoException error(Exception e, String action) {
        // Restores the interrupt flag before wrapping; all failures carry the action and the
        // variable name in the message.
        if (e instanceof InterruptedException) {
            Thread.currentThread().interrupt();
        }
        return new BradatoException(PlatformError.FAILED_WRITE_TO_CONFIG_SERVER, e, "Failed to %s global variable %s", action, name);
    }
}
