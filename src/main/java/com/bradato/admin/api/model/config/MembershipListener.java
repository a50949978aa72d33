package com.bradato.admin.api.model.config;

/**
 * Told when members join or leave a group of a {@link GlobalMembership}.
 */
public interface MembershipListener {

    /**
     * Told that a member joined the group.
     */
    void added(String name);

    /**
     * Told that a member left the group.
     */
    void removed(String name);
}
