/*
 * Tracks the cluster's nodes through ZooKeeper using the project's Curator client. The expected
 * node names are the children of /nodes/, and live nodes are the current members of a group that
 * this node joins under /nodes/live-nodes. afterPropertiesSet must run first; before it or after
 * destroy the active node list is empty and publishEventsOnNodeChanges does nothing. While
 * publishing is on, each member joining or leaving posts a system event.
 */
package com.bradato.admin.beans;

import com.bradato.admin.api.MultinodeMonitoringApi;
import com.bradato.curator.GroupMember;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.BradatoRuntimeException;
import com.bradato.sdk.client.EventStoreApi;
import com.bradato.sdk.error.PlatformError;
import com.bradato.sdk.event.SystemEvent;
import com.bradato.service.Platform;
import com.bradato.service.ServiceFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

/**
 * An implementation of {@link MultinodeMonitoringApi}.
 */
public class MultinodeMonitorService implements MultinodeMonitoringApi, InitializingBean, DisposableBean {

    private GroupMember groupMember;
    private static final String GROUP_NAME = "live-nodes";
    private GroupMember.GroupMemberListener groupMemberListener;

	public MultinodeMonitorService() {
		super();
	}

    @Override
    public Iterable<String> getNodeNames() {
        try {
            // The group's own node is also a child of /nodes/, so it is removed to leave only node
            // names; any Curator failure is rethrown unchecked.
            List<String> names = new ArrayList<>(Platform.instance.getProjectCurator().getChildren().forPath("/nodes/"));
            names.remove(GROUP_NAME);
            return names;
        } catch (Exception e) {
            throw new BradatoRuntimeException(PlatformError.FAILED_READ_FROM_CONFIG_SERVER, e, "Could not obtain expected node list");
        }
    }

    @Override
    public Iterable<String> getActiveNodes() {

        // Returns an empty list when the group has not been started or has no membership data.
        if (groupMember != null && groupMember.getCurrentMembers() != null) {
            return groupMember.getCurrentMembers().keySet();
        }
        else {
            return Collections.emptyList();
        }
    }

	@Override
	public boolean isNodeUp(String nodeName) {
		// Linear scan of the active names with exact string equality.
		for (String nd : getActiveNodes()) {
			if (nd.equals(nodeName)) return true;
		}
		return false;
	}

    @Override
    public void afterPropertiesSet() throws Exception {
        // Joins the live-nodes group under this node's name so other nodes see it as active.
        groupMember = new GroupMember(Platform.instance.getProjectCurator(), "/nodes/" + GROUP_NAME, Platform.instance.getNodeName());
        groupMember.start();
    }

    @Override
    public void destroy() throws Exception {
        if (groupMember != null) {
            groupMember.close();
            groupMember = null;
        }
    }

    @Override
    public synchronized void publishEventsOnNodeChanges(boolean shouldPublish) {
        if (groupMember == null) return;

        // The listener is added only once; repeated true calls and false calls with no listener do
        // nothing.
        if (shouldPublish && groupMemberListener == null) {
            groupMemberListener = new GroupMember.GroupMemberListener() {

                private void publish(String nodename, boolean up) {
                    // A joining node is reported at SYS_INFO as "is responding" and a leaving node
                    // at SYS_WARN as "is NOT responding", with the event's nodeset set to that
                    // node.
                    final SystemEvent event = new SystemEvent(up?SystemEvent.Severity.SYS_INFO:SystemEvent.Severity.SYS_WARN,"Process",
                            String.format("Node %s is%s responding to ZooKeeper",nodename, up?"":" NOT"));
                    event.setNodeset(nodename);
                    try {
                        ServiceFactory.getService(EventStoreApi.class).addEvent(event);
                    }
                    catch (BradatoException ex) {
                        // Wrapped unchecked because the listener callbacks cannot throw checked
                        // exceptions.
                        throw new BradatoRuntimeException(ex);
                    }
                }

                @Override
                public void groupMemberAdded(String member, byte[] payload) {
                    publish(member, true);
                }

                @Override
                public void groupMemberRemoved(String member, byte[] payload) {
                    publish(member, false);
                }

                // Payload updates are ignored; only joins and departures produce events.
                @Override
                public void groupMemberUpdated(String member, byte[] payload) {
                }
                
            };
            groupMember.addGroupMemberListener(groupMemberListener);
        }
        else if (!shouldPublish && groupMemberListener != null) {
            groupMember.removeGroupMemberListener(groupMemberListener);
            groupMemberListener = null;
        }
    }
    
}
