package com.bradato.admin.api.model.config;

import com.bradato.sdk.BradatoException;

import java.io.Closeable;
import java.util.List;

/**
 * Named groups of members shared by all nodes of a project. Closing it withdraws the members and
 * listeners added through it.
 */
public interface GlobalMembership extends Closeable {

    /** Registers a listener for a group; it is told the current members at once. */
    void listen(String group, MembershipListener listener) throws BradatoException;

    /**
     * Adds a member to the group. It is withdrawn again when this membership is closed.
     */
    void add(String group, String name) throws BradatoException;

    void remove(String group, String name) throws BradatoException;

    List<String> listMembers(String group) throws BradatoException;
}
