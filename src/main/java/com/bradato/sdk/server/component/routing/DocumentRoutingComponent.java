package com.bradato.sdk.server.component.routing;

import com.bradato.sdk.ingest.IngestDocument;
import com.bradato.sdk.server.component.Stage;

/**
 * Routes each document to the workflow its routing key names in the component's workflow map.
 */
public interface DocumentRoutingComponent extends Stage {

    /**
     * @return the key of the workflow map to route to, or null for the default
     */
    String getRoutingKey(IngestDocument doc);
}
