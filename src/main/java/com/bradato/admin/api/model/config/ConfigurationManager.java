package com.bradato.admin.api.model.config;

import com.bradato.agent.model.ConfigurationChangeSet;
import com.bradato.app.config.Configuration;
import com.bradato.app.config.CoordinatedCommandQueue;
import com.bradato.global.GlobalStateClient;
import com.bradato.platform.util.BreakableLock;
import com.bradato.platform.util.BreakableLockListener;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.server.global.GlobalMap;
import com.bradato.sdk.server.global.GlobalMapListener;

import java.io.Closeable;
import java.net.URI;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.springframework.context.support.GenericApplicationContext;

/**
 * Gives a node its project configuration and the state it shares with the other nodes of the
 * project: locks, variables, memberships, maps, master elections and the queue that carries
 * dynamic configuration changes.
 */
public interface ConfigurationManager {

    /** @return the live configuration: the base configuration plus the dynamic changes */
    Configuration getConfiguration();

    /** @return the configuration as deployed, without dynamic changes */
    Configuration getBaseConfiguration();

    /** Persists the dynamic changes made to the base configuration. */
    void save(Collection<ConfigurationChangeSet<?>> changes) throws BradatoException;

    /** @return the location of the persisted dynamic changes, or null if there are none */
    URI getDynamicConfigurationURI() throws BradatoException;

    /** @return the time of the last configuration update, 0 if it is never updated */
    long getLastUpdate() throws BradatoException;

    /**
     * @return the root Spring context of the node, created on the first call with the given
     *         singletons and this manager (as "aieConfigurationManager") registered
     */
    GenericApplicationContext getRootContext(Map<String, Object> singletons);

    /**
     * Carries the dynamic configuration changes to the other nodes.
     */
    CoordinatedCommandQueue getCommandQueue();

    /**
     * Takes the project configuration lock.
     *
     * @throws com.bradato.sdk.BradatoRuntimeException if it cannot be had in time
     */
    void lockConfiguration(long timeout, TimeUnit units);

    /**
     * Pair this with a successful lockConfiguration, in a finally block.
     */
    void unlockConfiguration();

    /** Sets the listener told if the project configuration lock is broken while held. */
    void setConfigurationBreakableLockListener(BreakableLockListener listener);

    /**
     * The path names the lock for all nodes. Nodes passing the same path share one lock;
     * BreakableReadWriteLockImpl passes "rwlock-" + name.
     */
    BreakableLock createLock(String path, BreakableLockListener listener) throws BradatoException;

    /**
     * As with locks, the name is what nodes share. Equal names give the same variable on every
     * node.
     */
    GlobalVariable createGlobalVariable(String name) throws BradatoException;

    GlobalMembership createGlobalMembership() throws BradatoException;

    MasterEngineElection createMasterElection(String electionName) throws BradatoException;

    /**
     * The name is the one addGlobalMapListener takes to watch this map.
     */
    GlobalMap createGlobalMap(String name) throws BradatoException;

    /** @return closing it removes the listener */
    Closeable addGlobalMapListener(String name, GlobalMapListener listener) throws BradatoException;

    /** @return the client of the shared state server, or null when there is none */
    GlobalStateClient getGlobalStateClient();

    /** Releases everything the manager holds. */
    void shutdown();
}
