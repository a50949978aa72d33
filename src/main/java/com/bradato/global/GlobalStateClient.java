package com.bradato.global;

import java.io.Closeable;
import java.util.List;

import org.apache.curator.framework.CuratorFramework;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.data.Stat;

/**
 * A client of the global state (ZooKeeper) rooted at one path. Paths given to it, with or
 * without a leading slash, are relative to its root; the operations behave as those of
 * {@link org.apache.zookeeper.ZooKeeper}.
 */
public interface GlobalStateClient extends Closeable {

    /** @return the absolute ZooKeeper path of a path of this client */
    String resolve(String path);

    /** @return the absolute ZooKeeper path of this client's root */
    String getRootPath();

    /** @return a client rooted at a path of this one; closing it closes this client */
    GlobalStateClient getChild(String path);

    /** @return the client this one was made from, or this client if it is the top one */
    GlobalStateClient getParentClient();

    /** @return the underlying Curator client; its paths are absolute ZooKeeper paths */
    CuratorFramework getCurator();

    long getSessionId();

    String create(String path, byte[] data, CreateMode mode) throws KeeperException, InterruptedException;

    /** Creates the node and any missing parents, which are made persistent. */
    String createWithParents(String path, byte[] data, CreateMode mode) throws KeeperException, InterruptedException;

    Stat exists(String path, Watcher watcher) throws KeeperException, InterruptedException;

    byte[] getData(String path, Watcher watcher, Stat stat) throws KeeperException, InterruptedException;

    Stat setData(String path, byte[] data, int version) throws KeeperException, InterruptedException;

    List<String> getChildren(String path, Watcher watcher) throws KeeperException, InterruptedException;

    void delete(String path, int version) throws KeeperException, InterruptedException;

    /** Deletes the node and everything below it; a missing node is ignored. */
    void deleteRecursive(String path) throws KeeperException, InterruptedException;

    /** Closes the connection of the client. */
    @Override
    void close();
}
