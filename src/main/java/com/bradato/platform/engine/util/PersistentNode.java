package com.bradato.platform.engine.util;

import java.io.Closeable;
import java.io.IOException;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.api.BackgroundCallback;
import org.apache.curator.framework.api.CuratorEvent;
import org.apache.curator.framework.state.ConnectionState;
import org.apache.curator.framework.state.ConnectionStateListener;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;

/**
 * PersistentNode will maintain a zookeeper node with a given path and data. Upon connection loss
 * and restoration, it will recreate as ephemeral and will automatically recreate the node with
 * data that was provided upon instantiation.
 */
public class PersistentNode implements ConnectionStateListener, BackgroundCallback, Closeable {

    private static final int NODEEXISTS = KeeperException.Code.NODEEXISTS.intValue();

    private static final int OK = KeeperException.Code.OK.intValue();

    protected final String path;

    private final byte[] data;

    protected final CuratorFramework client;

    protected boolean running = true;

    private int background = 0;

    /**
     * Create a new node with zookeeper client library 'client' on an existing znode path.
     *
     * @param client the zookeeper client
     * @param path the path of the node
     * @param data the byte array data to store for the node
     */
    public PersistentNode(CuratorFramework client, String path, byte[] data) {
        this.client = client;
        this.path = path;
        this.data = data;
        client.getConnectionStateListenable().addListener(this);
        // This registers the listener before the first create so a reconnect during construction
        // still recreates the node.
        createNode();
    }

    /**
     * Simulate a reconnection.
     */
    public void reconnect() {
        stateChanged(client, ConnectionState.RECONNECTED);

    }

    /**
     * Reconnect the node if it came back from a connection loss and we have a running node.
     *
     * @param client the zookeeper client
     * @param newState the new state of the zookeeper connection
     */
    @Override
    public void stateChanged(CuratorFramework client, ConnectionState newState) {
        if (newState == ConnectionState.RECONNECTED) {
            createNode();
        }
    }

    /**
     * Ensure node exists by creating or updating if needed
     *
     * @see #deleteNode()
     */
    protected synchronized void createNode() {
        if (!running) {
            return;
        }
        try {
            // The create runs asynchronously; processResult handles a node that already exists and
            // retries on failure.
            client.create().withMode(CreateMode.EPHEMERAL).inBackground(this).forPath(path, data);
            // Counts outstanding async creates for waitForBackground; processResult decrements it.
            background++;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Delete the node
     *
     * @return true -- node was deleted, false -- node did not exist anymore
     * @throws Exception errors
     */
    protected synchronized boolean deleteNode() throws Exception {
        try {
            // A guaranteed delete keeps retrying in the background after connection loss, so the
            // ephemeral node does not outlive this instance.
            client.delete().guaranteed().forPath(path);
            return true;
        } catch (final KeeperException.NoNodeException e) {
            return false;
        }catch (IllegalStateException e) {
            return false;
        }
    }

    @Override
    public synchronized void processResult(CuratorFramework callbackClient, CuratorEvent callbackEvent) throws Exception {
        // The count drops and waiters are woken before any retry, so a retry's own increment is
        // tracked on its own.
        background--;
        this.notifyAll();

        if (running) {
            if (callbackEvent.getResultCode() == NODEEXISTS) {
                try {
                    // Replace the existing node with ours in a single transaction
                    client.inTransaction().delete().forPath(path).and().create().withMode(CreateMode.EPHEMERAL)
                    .forPath(path, data).and().commit();
                } catch (Exception e) {
                    createNode();
                }
            } else if (callbackEvent.getResultCode() != OK) {
                createNode();
            }
        } else if (callbackEvent.getResultCode() == OK) {
            // A create that finished after close would leave a node behind, so it is removed here.
            deleteNode();
        }
    }

    /**
     * Blocks until all background calls for create have been completed.
     *
     * @throws InterruptedException the thread was interrupted
     */
    public synchronized void waitForBackground() throws InterruptedException {
        while (background != 0) {
            this.wait();
        }
    }

    /**
     * Closes the state listener.
     */
    @Override
    public synchronized void close() throws IOException {
        if (running) {
            // prevent anyone from trying to reconnect
            client.getConnectionStateListenable().removeListener(this);

            // delete the node
            try {
                deleteNode();
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw new IOException(e);
            }
            // The flag is cleared only after the delete succeeds; if it throws, close can be
            // called again.
            running = false;
        }
    }
}
