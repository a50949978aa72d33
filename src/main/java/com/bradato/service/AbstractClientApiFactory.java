package com.bradato.service;

import com.bradato.sdk.BradatoException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.curator.x.discovery.ServiceInstance;

/**
 * Builds the client of a service. {@link ServiceFactory} creates the factory named in the
 * service's {@link AieServiceInfo}, hands it the discovered instance (null for a service of the
 * local process) and the client parameters, then asks it for the API.
 *
 * @param <T> the API type
 */
public abstract class AbstractClientApiFactory<T> {

    private ServiceInstance<AieServiceInfo> serviceInstance = null;
    /**
     * Empty until init, so getParams returns null if called before it.
     */
    private List<Object> params = Collections.emptyList();

    /**
     * Called by {@link ServiceFactory} before {@link #getApi(Class)}.
     *
     * @param instance the instance the client talks to, null for a service of this process
     * @param factoryParams the parameters set with {@link ServiceFactory#setFactoryParams(Object...)}
     */
    public void init(ServiceInstance<AieServiceInfo> instance, List<Object> factoryParams) {
        this.serviceInstance = instance;
        // Copied, so later changes to the caller's list do not reach this factory; null gives no
        // parameters.
        this.params = factoryParams == null ? Collections.emptyList() : new ArrayList<Object>(factoryParams);
    }

    /** @return the API for the service */
    public abstract T getApi(Class<T> clazz) throws BradatoException;

    /** @return the discovered instance, null for a service of this process */
    protected ServiceInstance<AieServiceInfo> getServiceInstance() {
        return serviceInstance;
    }

    /** @return the host of the instance */
    protected String getAddress() {
        // null for a service of this process.
        return serviceInstance == null ? null : serviceInstance.getAddress();
    }

    /** @return the plain port of the instance, 0 if none */
    protected int getPort() {
        // A missing port and a service of this process both give 0.
        return serviceInstance == null || serviceInstance.getPort() == null ? 0 : serviceInstance.getPort().intValue();
    }

    /** @return the SSL port of the instance, 0 if SSL is off */
    protected int getSslPort() {
        return serviceInstance == null || serviceInstance.getSslPort() == null ? 0 : serviceInstance.getSslPort().intValue();
    }

    /** @return the first client parameter of the given type, or null */
    protected <P> P getParams(Class<P> type) {
        // The first match in the given order wins; a subclass or an implementation of the type
        // matches too.
        for (Object p : params) {
            if (type.isInstance(p)) {
                return type.cast(p);
            }
        }
        return null;
    }
}
