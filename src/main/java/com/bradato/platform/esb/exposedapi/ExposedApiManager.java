package com.bradato.platform.esb.exposedapi;

import com.bradato.client.exposedapi.ExposedApiContainer;
import com.bradato.platform.service.exposed.LocalExposedApiServiceFactory;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.client.exposedapi.ExposedApi;
import com.bradato.sdk.error.PlatformError;
import com.bradato.service.AieServiceInfo;
import com.bradato.service.ServiceFactory;
import com.bradato.util.BradatoLogger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.curator.x.discovery.ServiceInstance;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.config.BeanPostProcessor;

/**
 * Keeps the exposed APIs of the node: for each object registered, every interface of it that
 * extends {@link ExposedApi}. Each API is made available in the node through
 * {@link ServiceFactory} (its client is the object of the application context, see
 * {@link LocalExposedApiServiceFactory}) and is handed to the {@link ExposedApiHandler}s. Once
 * {@link #setAutoRegisterNewBeans(boolean) auto registration} is on, exposed API beans created
 * later are registered as they are built.
 */
public class ExposedApiManager implements Iterable<ExposedApiContainer>, BeanPostProcessor, DisposableBean {

    private static final BradatoLogger log = BradatoLogger.getLogger(ExposedApiManager.class);

    /**
     * Copy-on-write, so iterator() and the handler loops read a snapshot while registration runs
     * under the lock.
     */
    private final List<ExposedApiContainer> apis = new CopyOnWriteArrayList<ExposedApiContainer>();
    private final List<ExposedApiHandler> handlers = new CopyOnWriteArrayList<ExposedApiHandler>();
    private final List<ServiceInstance<AieServiceInfo>> services = new CopyOnWriteArrayList<ServiceInstance<AieServiceInfo>>();
    /**
     * Volatile because postProcessAfterInitialization reads it without the lock.
     */
    private volatile boolean autoRegisterNewBeans = false;

    /**
     * Registers the exposed APIs of an object; an API already registered for the object is not
     * registered again.
     *
     * @param type the kind of object offering the APIs, such as "bean"
     */
    public synchronized void registerAdminApis(String type, ExposedApi api) throws BradatoException {
        // One API per interface: an object implementing two exposed interfaces gives two APIs.
        for (Class<? extends ExposedApi> apiClass : exposedInterfaces(api.getClass())) {
            // Matches by identity on both interface and instance, so another object of the same
            // class is registered again.
            if (isRegistered(apiClass, api)) {
                continue;
            }
            ExposedApiContainer container = new ExposedApiContainer(apiClass.getSimpleName(), apiClass, api, type);
            AieServiceInfo info = ServiceFactory.prepareServiceInfo(container.getName(), LocalExposedApiServiceFactory.class, null);
            ServiceInstance<AieServiceInfo> service = ServiceFactory.prepareServiceInstanceBuilder(apiClass.getName(), info, 0).build();
            // Registered before being recorded: if this throws, nothing is kept. If a handler
            // throws later, the API stays recorded and the remaining handlers and interfaces are
            // skipped.
            ServiceFactory.registerService(service, false);
            services.add(service);
            apis.add(container);
            for (ExposedApiHandler handler : handlers) {
                handler.register(container);
            }
            log.debug("Registered exposed api %s", container);
        }
    }

    /** @param value true to register the exposed API beans the application context builds from now on */
    public void setAutoRegisterNewBeans(boolean value) {
        this.autoRegisterNewBeans = value;
    }

    /** Adds a handler; the APIs already registered are handed to it at once. */
    public synchronized void addExposedApiHandler(ExposedApiHandler handler) throws BradatoException {
        // Under the lock, so no API can be registered between adding the handler and replaying the
        // list.
        handlers.add(handler);
        for (ExposedApiContainer container : apis) {
            handler.register(container);
        }
    }

    @Override
    public Iterator<ExposedApiContainer> iterator() {
        return apis.iterator();
    }

    @Override
    public Object postProcessBeforeInitialization(Object bean, String beanName) throws BeansException {
        return bean;
    }

    @Override
    public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException {
        // A failure is only logged, so the bean is still returned and the context goes on
        // building.
        if (autoRegisterNewBeans && bean instanceof ExposedApi) {
            try {
                registerAdminApis("bean", (ExposedApi) bean);
            } catch (BradatoException e) {
                log.error(PlatformError.SERVICE_REGISTRATION_FAILURE, e, "Failed to register the exposed apis of bean %s", beanName);
            }
        }
        return bean;
    }

    /** Withdraws every API from the handlers and from the service factory. */
    @Override
    public synchronized void destroy() {
        // Handlers are told first, then services are withdrawn.
        for (ExposedApiContainer container : apis) {
            for (ExposedApiHandler handler : handlers) {
                try {
                    handler.unregister(container);
                } catch (BradatoException e) {
                    log.warn(PlatformError.SERVICE_REGISTRATION_FAILURE, e, "Failed to withdraw exposed api %s", container.getName());
                }
            }
        }
        for (ServiceInstance<AieServiceInfo> service : services) {
            try {
                ServiceFactory.unregisterService(service);
            } catch (BradatoException e) {
                log.warn(PlatformError.SERVICE_REGISTRATION_FAILURE, e, "Failed to unregister exposed api %s", service.getName());
            }
        }
        // Cleared even after failures, so a second destroy retries nothing. Handlers are kept.
        services.clear();
        apis.clear();
    }

    private boolean isRegistered(Class<?> apiClass, Object api) {
        for (ExposedApiContainer c : apis) {
            if (c.getApiClass() == apiClass && c.getImplementation() == api) {
                return true;
            }
        }
        return false;
    }

    /** @return the interfaces of the class, at any depth, that extend ExposedApi */
    @SuppressWarnings("unchecked")
    static List<Class<? extends ExposedApi>> exposedInterfaces(Class<?> type) {
        // Keeps discovery order and stops an interface reached by two paths from being walked
        // twice.
        Set<Class<?>> found = new LinkedHashSet<Class<?>>();
        // getInterfaces lists only directly declared interfaces, so superclasses are walked too.
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            collect(c, found);
        }
        List<Class<? extends ExposedApi>> result = new ArrayList<Class<? extends ExposedApi>>();
        for (Class<?> i : found) {
            // ExposedApi itself is not an API.
            if (i != ExposedApi.class && ExposedApi.class.isAssignableFrom(i)) {
                result.add((Class<? extends ExposedApi>) i);
            }
        }
        return result;
    }

    private static void collect(Class<?> c, Set<Class<?>> found) {
        for (Class<?> i : c.getInterfaces()) {
            if (found.add(i)) {
                collect(i, found);
            }
        }
    }
}
