/*
 * Agent-side child for an AIE node: it reports itself initialized once the platform has started,
 * exposes an admin URI, and supplies the shutdown task the agent runs. That task either exits the
 * JVM or shuts the running platform down, depending on the immediate flag and on whether startup
 * has finished.
 */
package com.bradato.platform;

import com.bradato.agent.client.AbstractAgentChild;
import com.bradato.app.Bradato;
import com.bradato.platform.util.EndpointUtils;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.esb.DefaultEndpoints;

import java.net.URI;

/**
 * The node's agent implementation.
 */
public class AieNodeAgentChild extends AbstractAgentChild {

    /**
     * @param port the port passed to the agent child.
     * @throws BradatoException expected errors.
     */
    public AieNodeAgentChild(int port) throws BradatoException {
        super(port);
    }
    
    /**
     * The listener port is the baseport plus the admin port offset, formatted into an http URI for
     * the given host.
     */
    public static URI createAgentListenerURI(String host, int baseport) {
        return URI.create(String.format("http://%s:%d%s", host, baseport + DefaultEndpoints.Ports.ADMIN_PORT_OFFSET.getOffset(), path));
    }

    @Override
    public boolean isInitialized() {
        return Bradato.isStarted();
    }

    @Override
    public URI adminURI() {
        return URI.create(EndpointUtils.getUri(DefaultEndpoints.Ports.BASEPORT_OFFSET, "admin"));
    }

    @Override
    protected Runnable shutdownRunnable(final boolean immediate) {
        return new Runnable() {
            @Override
            public void run() {
                // An immediate shutdown before startup finishes has no instance to stop, so the
                // JVM exits with status 1.
                if (immediate) {
                    if (!Bradato.isStarted()) {
                        log.info("System not started yet, calling exit");
                        System.exit(1);
                    } else {
                        Bradato.getInstance().shutdownImmediately();
                    }                   
                } else {
                    if (!Bradato.isStarted()) {
                        log.info("System not started yet, waiting for startup to complete");
                    }
                    // A graceful shutdown polls every 100 ms until startup completes, so
                    // shutdown() is never called on a half-started system. An interrupt exits with
                    // status 2 only if startup is still unfinished; otherwise the loop rechecks
                    // and ends.
                    while (!Bradato.isStarted()) {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException ex) {
                            if (!Bradato.isStarted()) {
                                log.info("Interrupted while waiting for system startup, calling exit");
                                System.exit(2);
                            }
                        }
                    }
                    Bradato.getInstance().shutdown();
                }
            }
        };
    }
}
