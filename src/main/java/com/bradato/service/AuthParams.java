package com.bradato.service;

/**
 * Credentials that a client gives to services requiring HTTP authentication. A service asks for
 * them with {@link AieServiceInfo#addRequiredParams(Class)}; they are passed to
 * {@link ServiceFactory#setFactoryParams(Object...)}.
 */
public interface AuthParams {

    /**
     * Without factory params, ServiceFactory supplies these from the httpReceiverAdminUsername and
     * httpReceiverAdminPassword properties.
     */
    String getUsername();

    String getPassword();
}
