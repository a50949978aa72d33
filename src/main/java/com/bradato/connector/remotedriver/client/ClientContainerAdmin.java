package com.bradato.connector.remotedriver.client;

import com.bradato.agent.api.ChildProcessAdmin;
import com.bradato.connector.remotedriver.RemoteContainerAdmin;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.error.PlatformError;

import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;

/**
 * The node's side of an RMI container's administration service, found in the RMI registry the
 * container runs on this host: the agent that started the container asks it whether the container
 * is up and tells it to shut down.
 */
public class ClientContainerAdmin implements ChildProcessAdmin {

    /**
     * The container runs on this host, so the registry is always looked up on localhost; only the
     * port differs between containers.
     */
    private static final String HOST = "localhost";

    private final String serviceName;
    private final int port;

    /**
     * @param serviceName the name the container binds its {@link RemoteContainerAdmin} under
     * @param port the port of the container's RMI registry
     */
    public ClientContainerAdmin(String serviceName, int port) {
        this.serviceName = serviceName;
        this.port = port;
    }

    /**
     * @return whether the container has bound its administration service, that is, is ready
     */
    @Override
    public boolean isInitialized() {
        // Each call looks the service up afresh, so a container that binds late, or restarts, is
        // seen on the next call.
        try {
            lookup();
            return true;
        } catch (RemoteException | NotBoundException e) {
            return false;
        }
    }

    /**
     * Asks the container to stop.
     *
     * @param immediately true to exit at once, false to let calls in progress end first
     * @throws BradatoException if the container can not be reached
     */
    @Override
    public void shutdown(boolean immediately) throws BradatoException {
        try {
            lookup().shutdown(immediately);
        } catch (RemoteException | NotBoundException e) {
            throw new BradatoException(PlatformError.EXTERNAL_PROCESS_MESSAGING_FAILURE, e, "Could not shut down the container %s on port %d", serviceName, port);
        }
    }

    private RemoteContainerAdmin lookup() throws RemoteException, NotBoundException {
        return (RemoteContainerAdmin) LocateRegistry.getRegistry(HOST, port).lookup(serviceName);
    }

    @Override
    public String toString() {
        return serviceName + "@" + HOST + ":" + port;
    }
}
