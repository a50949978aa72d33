package com.bradato.agent.client;

import com.bradato.sdk.BradatoException;

import java.net.URI;

/**
 * The main class of the process {@link AgentServerTest} starts: an agent child on the port given
 * as first argument, ready at once, that prints the system property <code>x</code> and exits
 * when told to shut down.
 */
public class AgentChildProcess extends AbstractAgentChild {

    public AgentChildProcess(int port) throws BradatoException {
        super(port);
    }

    @Override
    public boolean isInitialized() {
        // Ready at once, so AgentServerTest sees it initialized as soon as the listener answers.
        return true;
    }

    @Override
    public URI adminURI() {
        return URI.create("http://127.0.0.1/admin");
    }

    @Override
    protected Runnable shutdownRunnable(final boolean immediate) {
        return new Runnable() {
            @Override
            public void run() {
                // AgentServerTest looks for this line in the process's output file, and the flush
                // keeps it from being lost at exit.
                System.out.println("shutdown immediate=" + immediate);
                System.out.flush();
                System.exit(0);
            }
        };
    }

    public static void main(String[] args) throws Exception {
        new AgentChildProcess(Integer.parseInt(args[0]));
        System.out.println("x=" + System.getProperty("x"));
        System.out.flush();
        // Exit code 1 after a minute ends a child that was never told to shut down.
        Thread.sleep(60000L);
        System.exit(1);
    }
}
