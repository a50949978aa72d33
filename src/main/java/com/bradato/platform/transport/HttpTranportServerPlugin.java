package com.bradato.platform.transport;

import org.eclipse.jetty.server.Server;

/**
 * Hook for changing the Jetty server before it is used.
 */
public interface HttpTranportServerPlugin {
    /**
     * Allows a plugin to modify the given Jetty Server instance.
     */
    public void modifyServer(Server server);

}
