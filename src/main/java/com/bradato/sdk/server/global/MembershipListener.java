package com.bradato.sdk.server.global;

/**
 * Told when members join or leave a global membership or set.
 */
public interface MembershipListener {

    /**
     * name is the member or set value that joined.
     */
    void added(String name);

    void removed(String name);
}
