package com.bradato.service;

import com.bradato.bus.PsbProperties;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.error.PlatformError;
import com.bradato.util.BradatoLogger;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.curator.x.discovery.ServiceCache;
import org.apache.curator.x.discovery.ServiceInstance;
import org.apache.curator.x.discovery.ServiceInstanceBuilder;
import org.apache.curator.x.discovery.details.ServiceCacheListener;
import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.state.ConnectionState;

/**
 * Registers the services of this process and finds services, local or remote, by their API.
 *
 * <p>A service is registered under the name of its API class. Registrations are kept in this
 * process and, when a ZooKeeper connection is configured (see {@link CuratorHelper}), published
 * through Curator service discovery under the project, so other processes find them.</p>
 *
 * <p>{@link #getService(Class)} looks in this process first, then in service discovery, waiting
 * up to the timeout for an instance to appear. The client is built by the service's
 * {@link AbstractClientApiFactory}, or, on the node that registered it, is an instance of its
 * local class; it is wrapped in a {@link ServiceProxy} so that calls failing with a transient
 * error are made again on a newly found instance.</p>
 */
public final class ServiceFactory {

    private static final BradatoLogger log = BradatoLogger.getLogger(ServiceFactory.class);

    /** Property giving the default time, in milliseconds, to wait for a service. */
    public static final String PROP_TIMEOUT = "service.factory.timeout";

    public static final long DEFAULT_TIMEOUT = 30000L;

    /**
     * Time between looks while waiting for a service to appear.
     */
    private static final long POLL_INTERVAL = 100L;

    /** Registrations of this process, by service name. */
    private static final Map<String, List<ServiceInstance<AieServiceInfo>>> localServices = new HashMap<String, List<ServiceInstance<AieServiceInfo>>>();

    /** Registrations of this process that are also published in service discovery. */
    private static final List<ServiceInstance<AieServiceInfo>> published = new ArrayList<ServiceInstance<AieServiceInfo>>();

    /**
     * These four collections are guarded by the class lock. The per-name lists are copy-on-write,
     * so they can be iterated outside the lock.
     */
    private static final Map<String, List<ServiceListener>> listeners = new HashMap<String, List<ServiceListener>>();
    private static final Map<String, ServiceCache<AieServiceInfo>> caches = new HashMap<String, ServiceCache<AieServiceInfo>>();

    /**
     * The list is replaced whole, never changed in place. Null means the property credentials are
     * used.
     */
    private static volatile List<Object> factoryParams = null;

    private ServiceFactory() {
    }

    /** Tells whether an error from a service call is transient. */
    interface TransientErrorPredicate {
        boolean isTransient(Throwable t);
    }

    /**
     * Sets the parameters handed to the client factories, such as {@link AuthParams}. Without
     * them, the credentials come from the <code>httpReceiverAdminUsername</code> and
     * <code>httpReceiverAdminPassword</code> properties.
     */
    public static void setFactoryParams(Object... params) {
        // The params are copied, so later changes to the caller's array are not seen. Calling with
        // no arguments gives an empty list rather than null, so there is then no fallback to the
        // property credentials.
        factoryParams = params == null ? null : Collections.unmodifiableList(new ArrayList<Object>(Arrays.asList(params)));
    }

    /**
     * @param description what the service is
     * @param factory the factory that builds remote clients
     * @param transientErrorPredicate a <code>java.util.function.Predicate</code> or Guava
     *        <code>Predicate</code> of Throwable telling transient errors, or null
     * @return the payload to register the service with, naming this node
     */
    @SuppressWarnings("rawtypes")
    public static AieServiceInfo prepareServiceInfo(String description, Class<? extends AbstractClientApiFactory> factory, Class<?> transientErrorPredicate) {
        // A null factory or predicate class is recorded as a null name.
        return new AieServiceInfo(description, Platform.instance.getNodeName(), factory == null ? null : factory.getName(),
                transientErrorPredicate == null ? null : transientErrorPredicate.getName());
    }

    /**
     * @return a builder for an instance of the named service on this host and port
     * @throws BradatoException if the builder can not be made
     */
    public static ServiceInstanceBuilder<AieServiceInfo> prepareServiceInstanceBuilder(String name, AieServiceInfo info, int port) throws BradatoException {
        try {
            return ServiceInstance.<AieServiceInfo>builder()
                    .name(name)
                    .payload(info)
                    .address(Platform.instance.getHost())
                    .port(port);
        } catch (Exception e) {
            throw new BradatoException(PlatformError.SERVICE_REGISTRATION_FAILURE, e, "Could not prepare service instance %s", name);
        }
    }

    /** Registers a service in this process and, when ZooKeeper is configured, in service discovery. */
    public static void registerService(ServiceInstance<AieServiceInfo> service) throws BradatoException {
        registerService(service, CuratorHelper.isConfigured());
    }

    /**
     * Registers a service.
     *
     * @param publish true to publish it in service discovery too; false keeps it in this process
     */
    public static void registerService(ServiceInstance<AieServiceInfo> service, boolean publish) throws BradatoException {
        boolean first;
        // The service is added locally before it is published. A failed publish thus leaves it
        // registered in this process but not in published. Only the registration that makes the
        // list non-empty sets first.
        synchronized (ServiceFactory.class) {
            List<ServiceInstance<AieServiceInfo>> list = localServices.get(service.getName());
            if (list == null) {
                list = new CopyOnWriteArrayList<ServiceInstance<AieServiceInfo>>();
                localServices.put(service.getName(), list);
            }
            first = list.isEmpty();
            list.add(service);
        }
        if (publish) {
            try {
                ServiceDiscoveryHelper.instance().registerService(service);
            } catch (BradatoException e) {
                throw e;
            } catch (Exception e) {
                throw new BradatoException(PlatformError.SERVICE_REGISTRATION_FAILURE, e, "Failed to register service %s", service.getName());
            }
            // The service is added only after discovery accepted it, so unregisterService
            // withdraws from discovery only what was published.
            synchronized (ServiceFactory.class) {
                published.add(service);
            }
        }
        log.debug("Registered service %s (%s)", service.getName(), service.getId());
        // Listeners are called outside the lock, so a listener may call back into this class.
        if (first) {
            notifyListeners(service.getName());
        }
    }

    /** Removes a registration made by {@link #registerService}; null is ignored. */
    public static void unregisterService(ServiceInstance<AieServiceInfo> service) throws BradatoException {
        if (service == null) {
            return;
        }
        boolean wasPublished;
        synchronized (ServiceFactory.class) {
            List<ServiceInstance<AieServiceInfo>> list = localServices.get(service.getName());
            if (list != null) {
                list.remove(service);
            }
            // Removal goes by the instance's equals; a service that was never registered is a
            // no-op here.
            wasPublished = published.remove(service);
        }
        if (wasPublished) {
            try {
                ServiceDiscoveryHelper.instance().unregisterService(service);
            } catch (BradatoException e) {
                throw e;
            } catch (Exception e) {
                throw new BradatoException(PlatformError.SERVICE_REGISTRATION_FAILURE, e, "Failed to unregister service %s", service.getName());
            }
        }
        log.debug("Unregistered service %s (%s)", service.getName(), service.getId());
    }

    /** @return the service, waiting up to the default timeout for it */
    public static <T> T getService(Class<T> api) throws BradatoException {
        return getService(api, null, defaultTimeout(), true);
    }

    /**
     * @param timeout milliseconds to wait for the service to appear; 0 looks once
     */
    public static <T> T getService(Class<T> api, long timeout) throws BradatoException {
        return getService(api, null, timeout, true);
    }

    /** @return the service registered by the given node, waiting up to the default timeout */
    public static <T> T getService(Class<T> api, String nodeName) throws BradatoException {
        return getService(api, nodeName, defaultTimeout(), true);
    }

    /**
     * @param api the API of the service
     * @param nodeName the node whose instance is wanted, null for any
     * @param timeout milliseconds to wait for the service to appear; 0 looks once
     * @param logErrors false when the caller expects that the service may be missing
     * @return the API of the service
     * @throws BradatoException with NODE_SPECIFIC_SERVICE_CREATION_FAILURE when no instance of
     *         the node is found, SERVICE_CREATION_FAILURE otherwise
     */
    public static <T> T getService(final Class<T> api, final String nodeName, long timeout, boolean logErrors) throws BradatoException {
        try {
            ServiceInstance<AieServiceInfo> instance = findInstance(api.getName(), nodeName, timeout);
            T client = createClient(api, instance);
            final TransientErrorPredicate predicate = newPredicate(instance.getPayload());
            // Proxies can only be made for interfaces, so a class API gets the bare client,
            // without retries.
            if (!api.isInterface()) {
                return client;
            }
            // A retry looks again for the same node but waits the default timeout, not the
            // caller's.
            ServiceProxy handler = new ServiceProxy(api, client, predicate, new ServiceProxy.Resolver() {
                @Override
                public Object resolve() throws BradatoException {
                    return createClient(api, findInstance(api.getName(), nodeName, defaultTimeout()));
                }
            });
            // The proxy only implements api; other interfaces of the client are not exposed.
            return api.cast(Proxy.newProxyInstance(proxyClassLoader(api), new Class<?>[] { api }, handler));
        } catch (BradatoException e) {
            if (logErrors) {
                log.error(e);
            }
            throw e;
        }
    }

    /**
     * Calls the listener each time the service becomes available: now if it already is, and
     * whenever its first instance registers after a time with none.
     */
    public static void addServiceListener(Class<?> api, ServiceListener listener) throws BradatoException {
        String name = api.getName();
        boolean available;
        synchronized (ServiceFactory.class) {
            List<ServiceListener> list = listeners.get(name);
            if (list == null) {
                list = new CopyOnWriteArrayList<ServiceListener>();
                listeners.put(name, list);
            }
            list.add(listener);
            List<ServiceInstance<AieServiceInfo>> local = localServices.get(name);
            available = local != null && !local.isEmpty();
            // At most one cache is started per name, and only when ZooKeeper is configured. It
            // lets a later registration elsewhere reach the listeners.
            if (CuratorHelper.isConfigured() && !caches.containsKey(name)) {
                caches.put(name, startCache(name));
            }
            ServiceCache<AieServiceInfo> cache = caches.get(name);
            available |= cache != null && !cache.getInstances().isEmpty();
        }
        // The listener is called outside the lock.
        if (available) {
            listener.serviceAvailable();
        }
    }

    /**
     * Closes the service discovery watches and forgets every registration and listener of this
     * process; the published registrations go away with the discovery.
     */
    public static synchronized void reset() {
        for (ServiceCache<AieServiceInfo> cache : caches.values()) {
            try {
                cache.close();
            } catch (Exception e) {
                log.ignoreException(e);
            }
        }
        caches.clear();
        listeners.clear();
        localServices.clear();
        published.clear();
        factoryParams = null;
        // Discovery is closed last, after the caches that were built from it.
        ServiceDiscoveryHelper.close();
    }

    private static long defaultTimeout() {
        return PsbProperties.getProperty(PROP_TIMEOUT, Long.valueOf(DEFAULT_TIMEOUT)).longValue();
    }

    private static ServiceInstance<AieServiceInfo> findInstance(String name, String nodeName, long timeout) throws BradatoException {
        // A negative timeout counts as 0: one look, no sleep. Example: a timeout of 250 looks at
        // about 0, 100, 200 and 250 ms.
        long end = System.currentTimeMillis() + Math.max(0L, timeout);
        Exception lastError = null;
        while (true) {
            ServiceInstance<AieServiceInfo> found = pick(localInstances(name), nodeName);
            // Local registrations win. Discovery is only queried when none matches.
            if (found == null && CuratorHelper.isConfigured()) {
                try {
                    found = pick(ServiceDiscoveryHelper.instance().queryForInstances(name), nodeName);
                } catch (Exception e) {
                    // A discovery error is kept as the cause and the wait goes on, so a passing
                    // ZooKeeper failure within the timeout is not fatal.
                    lastError = e;
                }
            }
            if (found != null) {
                return found;
            }
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                break;
            }
            try {
                Thread.sleep(Math.min(POLL_INTERVAL, left));
            } catch (InterruptedException e) {
                // The interrupt flag is restored before failing, so callers up the stack still see
                // it.
                Thread.currentThread().interrupt();
                throw new BradatoException(PlatformError.INTERRUPTED_ERROR, e, "Interrupted while waiting for service %s", name);
            }
        }
        if (nodeName != null) {
            throw new BradatoException(PlatformError.NODE_SPECIFIC_SERVICE_CREATION_FAILURE, lastError,
                    "No instance of service %s found on node %s", name, nodeName);
        }
        throw new BradatoException(PlatformError.SERVICE_CREATION_FAILURE, lastError, "No instance of service %s found", name);
    }

    private static synchronized List<ServiceInstance<AieServiceInfo>> localInstances(String name) {
        List<ServiceInstance<AieServiceInfo>> list = localServices.get(name);
        // A snapshot is returned, so the caller can iterate it outside the lock.
        return list == null ? Collections.<ServiceInstance<AieServiceInfo>>emptyList() : new ArrayList<ServiceInstance<AieServiceInfo>>(list);
    }

    /** Picks the instance of the node, or else one registered by this node, or else any. */
    private static ServiceInstance<AieServiceInfo> pick(Collection<ServiceInstance<AieServiceInfo>> instances, String nodeName) {
        // With a node name, only that node's instance is returned, else null. Without one, an
        // instance of this node is preferred over the first other one.
        ServiceInstance<AieServiceInfo> any = null;
        String localNode = Platform.instance.getNodeName();
        for (ServiceInstance<AieServiceInfo> si : instances) {
            // An instance without a payload counts as belonging to no node.
            String node = si.getPayload() == null ? null : si.getPayload().getNodeName();
            if (nodeName != null) {
                if (nodeName.equals(node)) {
                    return si;
                }
            } else if (localNode != null && localNode.equals(node)) {
                return si;
            } else if (any == null) {
                any = si;
            }
        }
        return any;
    }

    private static boolean isLocal(ServiceInstance<AieServiceInfo> instance) {
        // An instance is local when this process holds an equal registration under the same name.
        return localInstances(instance.getName()).contains(instance);
    }

    @SuppressWarnings("unchecked")
    static <T> T createClient(Class<T> api, ServiceInstance<AieServiceInfo> instance) throws BradatoException {
        AieServiceInfo info = instance.getPayload();
        if (info == null) {
            throw new BradatoException(PlatformError.SERVICE_CREATION_FAILURE, "Service %s has no service information", instance.getName());
        }
        boolean local = isLocal(instance);
        try {
            // On the registering node, the local class is instantiated directly and the factory is
            // skipped.
            if (local && info.getLocalClassName() != null) {
                return api.cast(loadClass(info.getLocalClassName()).newInstance());
            }
            if (info.getFactoryClassName() == null) {
                throw new BradatoException(PlatformError.SERVICE_CREATION_FAILURE, "Service %s names no client factory", instance.getName());
            }
            List<Object> params = clientParams(info);
            AbstractClientApiFactory<T> factory = (AbstractClientApiFactory<T>) loadClass(info.getFactoryClassName()).newInstance();
            // The factory gets no instance for a local service and the discovered instance
            // otherwise.
            factory.init(local ? null : instance, params);
            T client = factory.getApi(api);
            if (client == null) {
                throw new BradatoException(PlatformError.SERVICE_CREATION_FAILURE, "Factory %s gave no client for %s", info.getFactoryClassName(), api.getName());
            }
            return client;
        } catch (BradatoException e) {
            throw e;
        } catch (ClassCastException | ReflectiveOperationException | LinkageError e) {
            throw new BradatoException(PlatformError.SERVICE_CREATION_FAILURE, e, "Could not create a client for service %s (%s)", instance.getName(), info);
        }
    }

    /** @return the factory parameters, checked against those the service requires */
    private static List<Object> clientParams(AieServiceInfo info) throws BradatoException {
        List<Object> params = factoryParams;
        if (params == null) {
            // The property credentials are used only when no params were set at all.
            params = Collections.<Object>singletonList(new PropertyCredentials());
        }
        for (String required : info.getRequiredParams()) {
            Class<?> type;
            try {
                type = loadClass(required);
            } catch (ClassNotFoundException e) {
                throw new BradatoException(PlatformError.CLASS_NOT_FOUND, e, "Unknown service parameter type %s", required);
            }
            boolean found = false;
            for (Object p : params) {
                // Any one param of the required type is enough; the order of the params does not
                // matter.
                found |= type.isInstance(p);
            }
            if (!found) {
                throw new BradatoException(PlatformError.SERVICE_CREATION_FAILURE, "Service %s requires parameters of type %s",
                        info.getDescription(), required);
            }
        }
        return params;
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static TransientErrorPredicate newPredicate(AieServiceInfo info) {
        // Null is returned when the service names no predicate or it can not be built; the proxy
        // then gets a null predicate.
        if (info == null || info.getTransientErrorPredicateClassName() == null) {
            return null;
        }
        try {
            final Object p = loadClass(info.getTransientErrorPredicateClassName()).newInstance();
            // java.util.function is checked first, so a class implementing both kinds of predicate
            // is called through test.
            if (p instanceof java.util.function.Predicate) {
                return new TransientErrorPredicate() {
                    @Override
                    public boolean isTransient(Throwable t) {
                        return ((java.util.function.Predicate) p).test(t);
                    }
                };
            }
            if (p instanceof com.google.common.base.Predicate) {
                return new TransientErrorPredicate() {
                    @Override
                    public boolean isTransient(Throwable t) {
                        return ((com.google.common.base.Predicate) p).apply(t);
                    }
                };
            }
            log.warn(PlatformError.SERVICE_CREATION_FAILURE, "%s is not a predicate; errors of service %s are not retried",
                    p.getClass().getName(), info.getDescription());
        } catch (ReflectiveOperationException | LinkageError e) {
            log.warn(PlatformError.SERVICE_CREATION_FAILURE, e, "Could not create the transient error predicate of %s", info.getDescription());
        }
        return null;
    }

    private static Class<?> loadClass(String name) throws ClassNotFoundException {
        // The context loader is tried first, so classes only it can see are found. The loader of
        // this class is the fallback.
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        if (cl != null) {
            try {
                return Class.forName(name, true, cl);
            } catch (ClassNotFoundException e) {
                // try the loader of this class below
            }
        }
        return Class.forName(name);
    }

    private static ClassLoader proxyClassLoader(Class<?> api) {
        // Bootstrap classes have a null loader, so this class's loader is used for them.
        return api.getClassLoader() != null ? api.getClassLoader() : ServiceFactory.class.getClassLoader();
    }

    private static ServiceCache<AieServiceInfo> startCache(final String name) throws BradatoException {
        final ServiceCache<AieServiceInfo> cache = ServiceDiscoveryHelper.instance().serviceCacheBuilder().name(name).build();
        cache.addListener(new ServiceCacheListener() {
            // available starts false, so the first change that shows instances notifies. The
            // synchronized callback keeps checks and updates of available in order.
            private boolean available = false;

            @Override
            public synchronized void cacheChanged() {
                // Local registrations count too, so losing the last discovered instance is not
                // seen as unavailable while one is registered here.
                boolean now = !cache.getInstances().isEmpty() || !localInstances(name).isEmpty();
                if (now && !available) {
                    notifyListeners(name);
                }
                available = now;
            }

            @Override
            public void stateChanged(CuratorFramework client, ConnectionState newState) {
                // the cache refreshes itself when the connection comes back
            }
        });
        try {
            cache.start();
        } catch (Exception e) {
            throw new BradatoException(PlatformError.FAILED_READ_FROM_CONFIG_SERVER, e, "Could not watch service %s", name);
        }
        return cache;
    }

    private static void notifyListeners(String name) {
        List<ServiceListener> list;
        synchronized (ServiceFactory.class) {
            // Only the list reference is taken under the lock. The copy-on-write list is iterated
            // outside it.
            list = listeners.get(name);
        }
        if (list != null) {
            for (ServiceListener l : list) {
                try {
                    l.serviceAvailable();
                } catch (RuntimeException e) {
                    log.error(PlatformError.FAILED_TO_NOTIFY, e, "Service listener failed for %s", name);
                }
            }
        }
    }

    /** The credentials of the <code>httpReceiverAdmin*</code> properties. */
    private static final class PropertyCredentials implements AuthParams, JmxAuthParams {
        /**
         * The properties are read on each call, so changes to them apply to later clients.
         */
        @Override
        public String getUsername() {
            return PsbProperties.getProperty("httpReceiverAdminUsername");
        }

        @Override
        public String getPassword() {
            return PsbProperties.getProperty("httpReceiverAdminPassword");
        }
    }
}
