package com.bradato.service;

import com.bradato.sdk.BradatoException;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * The invocation handler behind the APIs that {@link ServiceFactory#getService(Class)} returns.
 * Calls go to the client of one service instance; when a call fails with an error that the
 * service's predicate calls transient (a node going away, for instance), the service is looked
 * up again and the call is made once more on the new client.
 */
public class ServiceProxy implements InvocationHandler {

    /** Looks the service up again after a transient error. */
    interface Resolver {
        Object resolve() throws BradatoException;
    }

    private final Class<?> api;
    private final ServiceFactory.TransientErrorPredicate transientErrors;
    private final Resolver resolver;
    private volatile Object target;

    ServiceProxy(Class<?> api, Object target, ServiceFactory.TransientErrorPredicate transientErrors, Resolver resolver) {
        this.api = api;
        this.target = target;
        this.transientErrors = transientErrors;
        this.resolver = resolver;
    }

    /** @return the class of the client or implementation that calls currently go to */
    public Class<?> getImplementationClass() {
        return target.getClass();
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        // Object methods are answered by the proxy itself, so equality and hash code stay the same
        // when the target is replaced after a retry.
        if (method.getDeclaringClass() == Object.class) {
            switch (method.getName()) {
                case "equals":
                    return proxy == args[0];
                case "hashCode":
                    return System.identityHashCode(proxy);
                case "toString":
                    return String.format("%s proxy for %s", api.getName(), target);
                default:
                    return method.invoke(target, args);
            }
        }
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            // Without a predicate or resolver, or for an error that is not transient, the client's
            // own exception is rethrown, not the reflection wrapper.
            if (transientErrors == null || resolver == null || !transientErrors.isTransient(cause)) {
                throw cause;
            }
            // The new client is kept for all later calls; the field is volatile, so other threads
            // see it at once.
            target = resolver.resolve();
            try {
                return method.invoke(target, args);
            } catch (InvocationTargetException retry) {
                // Only one retry is made: a second failure of any kind reaches the caller
                // unwrapped.
                throw retry.getCause();
            }
        }
    }
}
