/*
 * Keeps a map of strings in ZooKeeper: each key is one persistent child node under
 * globals/maps/<name>, named by the URL-encoded key and holding the UTF-8 value. put writes
 * through the client, trying an update first and falling back to creating the node. mapPath and
 * decodeKey are also used by ZooKeeperGlobalMapListener, so both classes address and decode the
 * same nodes.
 */
package com.bradato.app.config.zookeeper.groups;

import com.bradato.global.GlobalStateClient;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.error.PlatformError;
import com.bradato.sdk.server.global.GlobalMap;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;

/**
 * A map of strings shared by the nodes of a project: each entry is the node
 * <code>globals/maps/&lt;name&gt;/&lt;key&gt;</code> (the key URL-encoded) holding the value.
 */
public class ZooKeeperGlobalMap implements GlobalMap {

    private final GlobalStateClient client;
    private final String name;
    private final String path;

    public ZooKeeperGlobalMap(GlobalStateClient client, String name) {
        this.client = client;
        this.name = name;
        this.path = mapPath(name);
    }

    /**
     * Rejects a null, empty or slash-bearing name, since a slash would place the map's nodes under
     * another path.
     */
    static String mapPath(String name) {
        if (name == null || name.isEmpty() || name.indexOf('/') != -1) {
            throw new IllegalArgumentException("map names can not contain slashes: " + name);
        }
        return "globals/maps/" + name;
    }

    /**
     * Turns a key into a single node name: "a/b c" becomes "a%2Fb+c", so a slash in the key cannot
     * create a deeper node. Every JVM must support UTF-8, so the catch is not expected to run.
     */
    static String encodeKey(String key) {
        try {
            return URLEncoder.encode(key, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    static String decodeKey(String node) {
        try {
            return URLDecoder.decode(node, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Sets the value of the key; a null value removes the key. */
    @Override
    public void put(String key, String value) throws BradatoException {
        String node = path + "/" + encodeKey(key);
        try {
            if (value == null) {
                try {
                    client.delete(node, -1);
                } catch (KeeperException.NoNodeException e) {
                    // not there
                }
                return;
            }
            byte[] data = value.getBytes(StandardCharsets.UTF_8);
            // Update first; on NoNodeException the node and any missing parents are created, and
            // if another process created it in between, NodeExistsException leads to a second
            // update, so the last writer wins.
            try {
                client.setData(node, data, -1);
            } catch (KeeperException.NoNodeException e) {
                try {
                    client.createWithParents(node, data, CreateMode.PERSISTENT);
                } catch (KeeperException.NodeExistsException race) {
                    client.setData(node, data, -1);
                }
            }
        } catch (KeeperException | InterruptedException e) {
            // Restores the interrupt flag before wrapping, so callers up the stack still see the
            // interrupt.
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            throw new BradatoException(PlatformError.FAILED_WRITE_TO_CONFIG_SERVER, e, "Failed to put %s in global map %s", key, name);
        }
    }

    /** Nothing to release: the map holds no watch. */
    @Override
    public void close() {
    }
}
