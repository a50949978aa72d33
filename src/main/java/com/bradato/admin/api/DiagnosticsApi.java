package com.bradato.admin.api;

import com.bradato.sdk.client.exposedapi.ExposedApi;

import com.bradato.admin.api.model.AvmStatistic;
import com.bradato.admin.api.model.CollapsedDocumentState;
import com.bradato.admin.api.model.ReadOnlyComponentState;
import com.bradato.sysstate.DocumentState;

import java.util.List;
import java.util.UUID;

/**
 * The state of the messages and components of the node and, for components, of the cluster.
 */
public interface DiagnosticsApi extends ExposedApi {

    /** @return where each message in flight on this node is */
    List<DocumentState> getDocumentStates();

    /** @return the messages in flight, grouped */
    List<CollapsedDocumentState> getCollapsedDocumentStates();

    /** @return the state of every component of every node */
    List<ReadOnlyComponentState> getClusterComponentStates();

    /** @return the state of a component over the cluster, or null */
    ReadOnlyComponentState getClusterComponentState(String componentName);

    /** @return the queues of the in-memory transport */
    List<AvmStatistic> getAvmStatistics();

    /** @return true if a message of the client with that correlation id is being processed */
    boolean isProcessing(UUID clientId, UUID correlationId);

    /** @return true if the message of the client with that id is being processed */
    boolean isProcessing(UUID clientId, String msgId);
}
