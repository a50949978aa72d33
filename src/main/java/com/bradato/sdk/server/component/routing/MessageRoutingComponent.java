package com.bradato.sdk.server.component.routing;

import com.bradato.sdk.esb.PlatformMessage;
import com.bradato.sdk.server.component.Stage;

/**
 * Routes each message to the workflow its routing key names in the component's workflow map.
 */
public interface MessageRoutingComponent extends Stage {

    /**
     * @return the key of the workflow map to route to, or null for the default
     */
    String getRoutingKey(PlatformMessage msg);
}
