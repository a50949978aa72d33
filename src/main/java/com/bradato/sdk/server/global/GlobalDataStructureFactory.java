package com.bradato.sdk.server.global;

import com.bradato.sdk.BradatoException;

import java.io.Closeable;

/**
 * Creates data structures shared by all nodes of a project; each is named, and structures of the
 * same name are the same structure on every node.
 */
public interface GlobalDataStructureFactory {

    /**
     * The listener is told of each value that is added to or removed from the set.
     */
    GlobalSet createGlobalSet(String name, MembershipListener listener) throws BradatoException;

    GlobalVariable createGlobalVariable(String name) throws BradatoException;

    GlobalMembership createGlobalMembership(String name) throws BradatoException;

    /**
     * @param lockListener told when the lock is lost (e.g. the node lost its session)
     */
    GlobalLock createGlobalLock(String name, BreakableLockListener lockListener) throws BradatoException;

    /**
     * The same name on any node gives the same map; listeners are added by name through
     * addGlobalMapListener.
     */
    GlobalMap createGlobalMap(String name) throws BradatoException;

    /**
     * @return what to close to stop listening
     */
    Closeable addGlobalMapListener(String name, GlobalMapListener listener) throws BradatoException;
}
