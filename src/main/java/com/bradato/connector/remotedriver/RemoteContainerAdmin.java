package com.bradato.connector.remotedriver;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * The administration service that an RMI container (such as the JDBC driver container) binds in
 * its registry under its admin service name.
 */
public interface RemoteContainerAdmin extends Remote {

    /**
     * Stops the container.
     *
     * @param immediately true to exit at once, false to let calls in progress end first
     */
    void shutdown(boolean immediately) throws RemoteException;
}
