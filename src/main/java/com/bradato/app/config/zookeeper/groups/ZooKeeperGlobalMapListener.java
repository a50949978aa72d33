/*
 * Mirrors one shared map to a GlobalMapListener through a Curator PathChildrenCache on the map's
 * resolved path. The constructor registers the event handler, makes sure the path exists, starts
 * the cache with its current contents loaded, and then replays those contents to the listener.
 * Later additions, updates and removals arrive through childEvent. Each child node is turned back
 * into a key and value by notify, which uses the map's key decoding.
 */
package com.bradato.app.config.zookeeper.groups;

import com.bradato.global.GlobalStateClient;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.error.PlatformError;
import com.bradato.sdk.server.global.GlobalMapListener;

import java.io.Closeable;
import java.nio.charset.StandardCharsets;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.recipes.cache.ChildData;
import org.apache.curator.framework.recipes.cache.PathChildrenCache;
import org.apache.curator.framework.recipes.cache.PathChildrenCacheEvent;
import org.apache.curator.framework.recipes.cache.PathChildrenCacheListener;
import org.apache.curator.utils.CloseableUtils;
import org.apache.curator.utils.ZKPaths;

/**
 * Watches a {@link ZooKeeperGlobalMap}: the listener gets every entry when the watch starts, then
 * every change (a null value for a removed key), until {@link #close()}.
 */
public class ZooKeeperGlobalMapListener implements Closeable {

    private final PathChildrenCache cache;

    public ZooKeeperGlobalMapListener(GlobalStateClient client, String name, final GlobalMapListener listener) throws BradatoException {
        String path = client.resolve(ZooKeeperGlobalMap.mapPath(name));
        // The true flag makes the cache keep each child's data, which notify reads as the value.
        this.cache = new PathChildrenCache(client.getCurator(), path, true);
        cache.getListenable().addListener(new PathChildrenCacheListener() {
            @Override
            public void childEvent(CuratorFramework c, PathChildrenCacheEvent event) {
                switch (event.getType()) {
                    case CHILD_ADDED:
                    case CHILD_UPDATED:
                        ZooKeeperGlobalMapListener.notify(listener, event.getData(), false);
                        break;
                    case CHILD_REMOVED:
                        ZooKeeperGlobalMapListener.notify(listener, event.getData(), true);
                        break;
                    default:
                        break;
                }
            }
        });
        try {
            // Creates the map's path as container nodes, so there is a node to watch even before
            // any key is put.
            client.getCurator().createContainers(path);
            cache.start(PathChildrenCache.StartMode.BUILD_INITIAL_CACHE);
        } catch (Exception e) {
            // The cache is closed before the error is raised, because the caller never gets a
            // reference to this object to close it.
            CloseableUtils.closeQuietly(cache);
            throw new BradatoException(PlatformError.FAILED_READ_FROM_CONFIG_SERVER, e, "Failed to watch global map %s", name);
        }
        for (ChildData data : cache.getCurrentData()) {
            notify(listener, data, false);
        }
    }

    private static void notify(GlobalMapListener listener, ChildData data, boolean removed) {
        String key = ZooKeeperGlobalMap.decodeKey(ZKPaths.getNodeFromPath(data.getPath()));
        // A removal always reports null, whatever data the event carries; a child without data
        // also reports null.
        String value = removed || data.getData() == null ? null : new String(data.getData(), StandardCharsets.UTF_8);
        listener.updated(key, value);
    }

    @Override
    public void close() {
        // Stops the cache, after which the listener gets no more updates.
        CloseableUtils.closeQuietly(cache);
    }
}
