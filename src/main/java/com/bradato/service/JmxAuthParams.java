package com.bradato.service;

/**
 * Credentials that a client gives to services reached over authenticated JMX.
 */
public interface JmxAuthParams {

    /**
     * The property-backed credentials of ServiceFactory implement this and AuthParams alike, so
     * both give the same user and password.
     */
    String getUsername();

    String getPassword();
}
