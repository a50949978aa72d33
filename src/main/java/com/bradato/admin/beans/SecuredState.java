package com.bradato.admin.beans;

/**
 * Whether the documents of an index are protected by access control lists.
 */
public enum SecuredState {
    /** Every document is visible to every user. */
    UNSECURED,
    /** Documents are visible to the users their access control lists grant. */
    SECURED
}
