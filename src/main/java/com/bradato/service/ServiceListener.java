package com.bradato.service;

/**
 * Told by {@link ServiceFactory#addServiceListener(Class, ServiceListener)} each time a service
 * becomes available, that is when its first instance registers after a time with none.
 */
public interface ServiceListener {

    /**
     * Called again after every time with no instances, so it may run many times for one service.
     */
    void serviceAvailable();
}
