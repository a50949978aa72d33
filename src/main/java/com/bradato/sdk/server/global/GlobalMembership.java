package com.bradato.sdk.server.global;

import com.bradato.sdk.BradatoException;

import java.io.Closeable;
import java.util.List;

/**
 * A named group that members (e.g. nodes) join and leave.
 */
public interface GlobalMembership extends Closeable {

    /**
     * Adds the member to the shared group; listeners are told it was added.
     */
    void add(String member) throws BradatoException;

    void remove(String member) throws BradatoException;

    /**
     * Lists the members that all nodes have added so far.
     */
    List<String> listMembers() throws BradatoException;

    /** Tells the listener of members that join or leave. */
    void listen(MembershipListener listener) throws BradatoException;
}
