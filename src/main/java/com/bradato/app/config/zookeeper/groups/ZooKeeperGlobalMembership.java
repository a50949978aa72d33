/*
 * Tracks group membership in ZooKeeper: each member is an empty ephemeral child node under
 * globals/memberships/<group>, created by add and deleted by remove. listen attaches a Curator
 * PathChildrenCache to a group and reports current members, then joins and leaves, to a
 * MembershipListener. The instance records the member paths it added and the caches it started,
 * and close deletes and stops them. Every method that changes that state is synchronized on the
 * instance; listMembers only reads ZooKeeper.
 */
package com.bradato.app.config.zookeeper.groups;

import com.bradato.admin.api.model.config.GlobalMembership;
import com.bradato.admin.api.model.config.MembershipListener;
import com.bradato.global.GlobalStateClient;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.error.PlatformError;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.recipes.cache.ChildData;
import org.apache.curator.framework.recipes.cache.PathChildrenCache;
import org.apache.curator.framework.recipes.cache.PathChildrenCacheEvent;
import org.apache.curator.framework.recipes.cache.PathChildrenCacheListener;
import org.apache.curator.utils.CloseableUtils;
import org.apache.curator.utils.ZKPaths;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;

/**
 * Group membership across the nodes of a project: a member of a group is the ephemeral node
 * <code>globals/memberships/&lt;group&gt;/&lt;name&gt;</code>, so members leave when their process
 * goes away. Closing removes the members added and the listeners registered through this
 * instance.
 */
public class ZooKeeperGlobalMembership implements GlobalMembership {

    private static final String BASE = "globals/memberships/";

    private final GlobalStateClient client;
    /**
     * Member paths created by add, kept for close; remove drops the matching entry.
     */
    private final List<String> added = new ArrayList<String>();
    /**
     * Caches started by listen, closed and cleared by close.
     */
    private final List<PathChildrenCache> caches = new ArrayList<PathChildrenCache>();

    public ZooKeeperGlobalMembership(GlobalStateClient client) {
        this.client = client;
    }

    private static String groupPath(String group) {
        if (group == null || group.isEmpty() || group.indexOf('/') != -1) {
            throw new IllegalArgumentException("group names can not contain slashes: " + group);
        }
        return BASE + group;
    }

    /**
     * Checks the member name here and the group name in groupPath, so both must be non-empty and
     * slash-free.
     */
    private static String memberPath(String group, String name) {
        if (name == null || name.isEmpty() || name.contains("/")) {
            throw new IllegalArgumentException("node names can not contain slashes: " + name);
        }
        return groupPath(group) + "/" + name;
    }

    /**
     * Calls the listener for every current member of the group now, then for each member that
     * joins or leaves.
     */
    @Override
    public synchronized void listen(String group, final MembershipListener listener) throws BradatoException {
        String path = client.resolve(groupPath(group));
        // The false flag caches only child names; member nodes carry no data.
        PathChildrenCache cache = new PathChildrenCache(client.getCurator(), path, false);
        cache.getListenable().addListener(new PathChildrenCacheListener() {
            @Override
            public void childEvent(CuratorFramework c, PathChildrenCacheEvent event) {
                // Only joins and leaves are passed on; other event types, such as data updates,
                // are ignored.
                if (event.getType() == PathChildrenCacheEvent.Type.CHILD_ADDED) {
                    listener.added(ZKPaths.getNodeFromPath(event.getData().getPath()));
                } else if (event.getType() == PathChildrenCacheEvent.Type.CHILD_REMOVED) {
                    listener.removed(ZKPaths.getNodeFromPath(event.getData().getPath()));
                }
            }
        });
        try {
            client.getCurator().createContainers(path);
            cache.start(PathChildrenCache.StartMode.BUILD_INITIAL_CACHE);
        } catch (Exception e) {
            CloseableUtils.closeQuietly(cache);
            throw new BradatoException(PlatformError.FAILED_READ_FROM_CONFIG_SERVER, e, "Failed to watch group %s", group);
        }
        // Recorded only after a successful start, so a failed listen leaves nothing for close to
        // stop.
        caches.add(cache);
        for (ChildData data : cache.getCurrentData()) {
            listener.added(ZKPaths.getNodeFromPath(data.getPath()));
        }
    }

    @Override
    public synchronized void add(String group, String name) throws BradatoException {
        String path = memberPath(group, name);
        try {
            // Ephemeral, so the member goes away when this process's ZooKeeper session ends. If
            // the node already exists, the call counts as joined and the path is still recorded.
            client.createWithParents(path, new byte[0], CreateMode.EPHEMERAL);
        } catch (KeeperException.NodeExistsException e) {
            // already a member
        } catch (KeeperException | InterruptedException e) {
            throw error(e, String.format("add %s to group %s", name, group));
        }
        added.add(path);
    }

    @Override
    public synchronized void remove(String group, String name) throws BradatoException {
        String path = memberPath(group, name);
        try {
            client.delete(path, -1);
        } catch (KeeperException.NoNodeException e) {
            // not a member
        } catch (KeeperException | InterruptedException e) {
            throw error(e, String.format("remove %s from group %s", name, group));
        }
        added.remove(path);
    }

    @Override
    public List<String> listMembers(String group) throws BradatoException {
        try {
            // Reads the children without a watch and sorts a copy, so the order is stable between
            // calls; for example [b, a] becomes [a, b]. A group node that was never created yields
            // an empty list.
            List<String> members = new ArrayList<String>(client.getChildren(groupPath(group), null));
            Collections.sort(members);
            return members;
        } catch (KeeperException.NoNodeException e) {
            return new ArrayList<String>();
        } catch (KeeperException | InterruptedException e) {
            throw error(e, String.format("list the members of group %s", group));
        }
    }

    @Override
    public synchronized void close() {
        for (PathChildrenCache cache : caches) {
            CloseableUtils.closeQuietly(cache);
        }
        caches.clear();
        // Deletes each member this instance added. Failures are ignored because an ephemeral node
        // also goes away with its session.
        for (String path : added) {
            try {
                client.delete(path, -1);
            } catch (KeeperException | InterruptedException | RuntimeException e) {
                // ephemeral: it goes with the session
            }
        }
        added.clear();
    }

    private static BradatoException error(Exception e, String action) {
        // Restores the interrupt flag. Every failure, including a failed listing, is reported as a
        // write failure.
        if (e instanceof InterruptedException) {
            Thread.currentThread().interrupt();
        }
        return new BradatoException(PlatformError.FAILED_WRITE_TO_CONFIG_SERVER, e, "Failed to %s", action);
    }
}
