package com.bradato.curator;

import java.io.Closeable;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.recipes.cache.ChildData;
import org.apache.curator.framework.recipes.cache.PathChildrenCache;
import org.apache.curator.framework.recipes.cache.PathChildrenCacheEvent;
import org.apache.curator.framework.recipes.cache.PathChildrenCacheListener;
import org.apache.curator.framework.recipes.nodes.PersistentNode;
import org.apache.curator.utils.CloseableUtils;
import org.apache.curator.utils.ZKPaths;
import org.apache.zookeeper.CreateMode;

/**
 * Membership in a group: this member keeps an ephemeral node named by its id under the group's
 * path (recreated after a lost session) and watches the other members, telling listeners when
 * members come, go or change their payload.
 */
public class GroupMember implements Closeable {

    /** Told of changes to the members of the group. */
    public interface GroupMemberListener {
        void groupMemberAdded(String member, byte[] payload);

        void groupMemberRemoved(String member, byte[] payload);

        void groupMemberUpdated(String member, byte[] payload);
    }

    private final String membershipPath;
    private final String thisId;
    private final PersistentNode node;
    private final PathChildrenCache cache;
    private final CopyOnWriteArrayList<GroupMemberListener> listeners = new CopyOnWriteArrayList<GroupMemberListener>();

    public GroupMember(CuratorFramework client, String membershipPath, String thisId) {
        this(client, membershipPath, thisId, new byte[0]);
    }

    /**
     * @param client the client, its namespace applies to the path
     * @param membershipPath the path of the group
     * @param thisId the id of this member, a single path element
     * @param payload the data of this member
     */
    public GroupMember(CuratorFramework client, String membershipPath, String thisId, byte[] payload) {
        // The id must be a single path element; a slash would put the node one or more levels
        // deeper than the group.
        if (thisId == null || thisId.isEmpty() || thisId.contains("/")) {
            throw new IllegalArgumentException("Invalid member id: " + thisId);
        }
        this.membershipPath = membershipPath;
        this.thisId = thisId;
        // Without protection the node's name is exactly the id. PersistentNode creates the node
        // again after a lost session.
        this.node = new PersistentNode(client, CreateMode.EPHEMERAL, false, ZKPaths.makePath(membershipPath, thisId), payload);
        // Node data is cached, so payloads reach listeners and getCurrentMembers.
        this.cache = new PathChildrenCache(client, membershipPath, true);
        this.cache.getListenable().addListener(new PathChildrenCacheListener() {
            @Override
            public void childEvent(CuratorFramework c, PathChildrenCacheEvent event) {
                ChildData data = event.getData();
                // Events such as connection changes carry no node data and are ignored.
                if (data == null) {
                    return;
                }
                String member = idFromPath(data.getPath());
                for (GroupMemberListener l : listeners) {
                    switch (event.getType()) {
                        case CHILD_ADDED:
                            l.groupMemberAdded(member, data.getData());
                            break;
                        case CHILD_REMOVED:
                            l.groupMemberRemoved(member, data.getData());
                            break;
                        case CHILD_UPDATED:
                            l.groupMemberUpdated(member, data.getData());
                            break;
                        default:
                            break;
                    }
                }
            }
        });
    }

    /** Joins the group and starts watching it. */
    public void start() {
        node.start();
        try {
            // Loads the current members before returning and sends no added events for them, so
            // members already present are seen only through getCurrentMembers.
            cache.start(PathChildrenCache.StartMode.BUILD_INITIAL_CACHE);
        } catch (Exception e) {
            // Without a watch this member leaves the group again rather than staying in it
            // unwatched.
            CloseableUtils.closeQuietly(node);
            throw new IllegalStateException("Could not watch group " + membershipPath, e);
        }
    }

    /** Changes the payload of this member. */
    public void setThisData(byte[] data) {
        try {
            node.setData(data);
        } catch (Exception e) {
            throw new IllegalStateException("Could not set the data of member " + thisId, e);
        }
    }

    /**
     * @return the members known by the watch, id to payload; this member is included once its
     *         node exists
     */
    public Map<String, byte[]> getCurrentMembers() {
        // A new map on each call; changes to it do not reach the cache.
        Map<String, byte[]> members = new HashMap<String, byte[]>();
        for (ChildData data : cache.getCurrentData()) {
            members.put(idFromPath(data.getPath()), data.getData());
        }
        return members;
    }

    public String idFromPath(String path) {
        return ZKPaths.getNodeFromPath(path);
    }

    public void addGroupMemberListener(GroupMemberListener listener) {
        // A listener added twice is still told only once.
        listeners.addIfAbsent(listener);
    }

    public void removeGroupMemberListener(GroupMemberListener listener) {
        listeners.remove(listener);
    }

    /** Leaves the group and stops watching it. */
    @Override
    public void close() throws IOException {
        // Cleared first, so no listener is told anything while the watch and node shut down.
        listeners.clear();
        CloseableUtils.closeQuietly(cache);
        // Closing the node removes it, so the other members see this one leave.
        CloseableUtils.closeQuietly(node);
    }
}
