/*
 * Checks that LocalBradatoControlApi.shutdown reaches an AbstractAgentChild listening on a free
 * local port, and that the immediate flag given to each call arrives unchanged at the child's
 * shutdown runnable. The nested Child records each flag in a queue instead of stopping the JVM.
 * The test thread then waits on that queue once for each of its two shutdown calls, in order.
 */
package com.bradato.agent.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bradato.app.LocalBradatoControlApi;
import com.bradato.app.config.Configuration;
import com.bradato.app.config.global.Node;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.esb.DefaultEndpoints;
import com.bradato.util.BradatoLogger;

import java.net.ServerSocket;
import java.net.URI;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * The local control tool stops a node through the node's agent listener.
 */
public class AgentChildTest {

    private static final class Child extends AbstractAgentChild {
        /**
         * Holds the flags from the shutdown runnables for the test thread to take; two shutdowns
         * are sent, well within the capacity of four.
         */
        final BlockingQueue<Boolean> shutdowns = new ArrayBlockingQueue<Boolean>(4);

        Child(int port) throws BradatoException {
            super(port);
        }

        @Override
        public boolean isInitialized() {
            return true;
        }

        @Override
        public URI adminURI() {
            return null;
        }

        @Override
        protected Runnable shutdownRunnable(final boolean immediate) {
            return new Runnable() {
                @Override
                public void run() {
                    // The blocking queue hands the flag to the test thread, which waits for it in
                    // poll.
                    shutdowns.add(immediate);
                }
            };
        }
    }

    @Test
    public void localControlStopsTheNode() throws Exception {
        int port;
        // Binding port 0 lets the operating system pick a free port; the socket is closed again so
        // the child can bind that port itself.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        // The node's base port is the child's port minus the admin offset, so the control API,
        // adding the offset back, addresses the child; if the offset were 3 and the free port
        // 40003, the base port would be 40000.
        Node node = new Node("n1", "localhost", port - DefaultEndpoints.Ports.ADMIN_PORT_OFFSET.getOffset());
        try (Child child = new Child(port)) {
            LocalBradatoControlApi.shutdown(new Configuration("test"), node, false, BradatoLogger.getLogger(AgentChildTest.class));
            // the shutdown message asks for a delay of a second before the stop
            Boolean immediate = child.shutdowns.poll(10, TimeUnit.SECONDS);
            // The first call passes false, so FALSE must be queued; poll gives null after ten
            // seconds without a shutdown, which also fails here.
            assertEquals(Boolean.FALSE, immediate);

            LocalBradatoControlApi.shutdown(new Configuration("test"), node, true, BradatoLogger.getLogger(AgentChildTest.class));
            // The second call passes true, so the next recorded flag must be TRUE.
            assertTrue(child.shutdowns.poll(10, TimeUnit.SECONDS));
        }
    }
}
