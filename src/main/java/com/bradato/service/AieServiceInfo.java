package com.bradato.service;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnore;

/**
 * What a registered service tells its clients, stored as the payload of its service discovery
 * instance: how to build a client for it (a {@link AbstractClientApiFactory}), which errors are
 * transient, which implementation to use inside the same node, and which client parameters it
 * requires. Class names are kept as text, so the payload is plain JSON.
 */
public class AieServiceInfo {

    private String description;
    private String nodeName;
    private String factoryClassName;
    private String transientErrorPredicateClassName;
    private String localClassName;
    /**
     * Never null: the setter turns null into an empty list.
     */
    private List<String> requiredParams = new ArrayList<String>();

    /**
     * Needed to build the info from its JSON payload.
     */
    public AieServiceInfo() {
    }

    /**
     * The local class name stays null and no parameters are required until set.
     */
    public AieServiceInfo(String description, String nodeName, String factoryClassName, String transientErrorPredicateClassName) {
        this.description = description;
        this.nodeName = nodeName;
        this.factoryClassName = factoryClassName;
        this.transientErrorPredicateClassName = transientErrorPredicateClassName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /** @return the node that registered the service */
    public String getNodeName() {
        return nodeName;
    }

    public void setNodeName(String nodeName) {
        this.nodeName = nodeName;
    }

    /** @return the class name of the {@link AbstractClientApiFactory} that builds remote clients */
    public String getFactoryClassName() {
        return factoryClassName;
    }

    public void setFactoryClassName(String factoryClassName) {
        this.factoryClassName = factoryClassName;
    }

    /** @return the class name of the predicate that tells transient errors, or null */
    public String getTransientErrorPredicateClassName() {
        return transientErrorPredicateClassName;
    }

    public void setTransientErrorPredicateClassName(String transientErrorPredicateClassName) {
        this.transientErrorPredicateClassName = transientErrorPredicateClassName;
    }

    /** @return the class used in place of a remote client on the node that registered, or null */
    public String getLocalClassName() {
        return localClassName;
    }

    public void setLocalClassName(String localClassName) {
        this.localClassName = localClassName;
    }

    /** The implementation used, instead of the factory's client, by callers on the same node. */
    @JsonIgnore
    public void setLocalClass(Class<?> localClass) {
        // Kept out of JSON binding, so only the class name is written and read; null clears it.
        this.localClassName = localClass == null ? null : localClass.getName();
    }

    /** @return the class names of the parameter interfaces a client must supply */
    public List<String> getRequiredParams() {
        // The live list: changes a caller makes to it change this info.
        return requiredParams;
    }

    public void setRequiredParams(List<String> requiredParams) {
        // Stores the given list itself, not a copy.
        this.requiredParams = requiredParams == null ? new ArrayList<String>() : requiredParams;
    }

    /** Requires clients to supply parameters of the given interface, such as {@link AuthParams}. */
    @JsonIgnore
    public void addRequiredParams(Class<?> paramsClass) {
        // Compared by class name, so adding the same interface twice lists it once; a null class
        // throws NullPointerException.
        if (!requiredParams.contains(paramsClass.getName())) {
            requiredParams.add(paramsClass.getName());
        }
    }

    @Override
    public String toString() {
        // Null fields print as "null".
        return String.format("%s[node=%s, factory=%s]", description, nodeName, factoryClassName);
    }
}
