package com.bradato.admin.api.model.config;

import com.bradato.sdk.BradatoException;
import com.bradato.sdk.server.global.GlobalMap;
import com.bradato.sdk.server.global.GlobalMapListener;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A set of strings shared by all nodes of a project, kept as the keys of a global map of the
 * configuration manager. Every instance of the same name sees the same values, and its listener is
 * told of each value added or removed, including the values present when it is created.
 */
public final class GlobalSet implements Iterable<String>, Closeable {
    /**
     * Keeps the maps of sets apart from the other global maps of the manager; the set "a" lives in
     * the map "globalset-a".
     */
    private static final String MAP_PREFIX = "globalset-";

    private final GlobalMap map;
    private final Closeable listening;
    /** The values, as the global map's listener last reported them. */
    private final Set<String> values;

    private GlobalSet(GlobalMap map, Closeable listening, Set<String> values) {
        this.map = map;
        this.listening = listening;
        this.values = values;
    }

    /**
     * Opens the set of that name.
     *
     * @param listener told of the values added and removed; may be null
     */
    public static GlobalSet create(ConfigurationManager mgr, String name, final MembershipListener listener) throws BradatoException {
        // Filled only by the map listener below. It is a concurrent set so callers can read it
        // without a lock while the listener updates it.
        final Set<String> values = ConcurrentHashMap.newKeySet();
        GlobalMap map = mgr.createGlobalMap(MAP_PREFIX + name);
        Closeable listening = mgr.addGlobalMapListener(MAP_PREFIX + name, new GlobalMapListener() {
            @Override
            public void updated(String key, String value) {
                // A null value marks a removed key, as written by remove(). The listener is told
                // only when the local view really changes, so a repeated report is passed on once.
                if (value == null) {
                    if (values.remove(key) && listener != null) {
                        listener.removed(key);
                    }
                } else if (values.add(key) && listener != null) {
                    listener.added(key);
                }
            }
        });
        return new GlobalSet(map, listening, values);
    }

    /** @return true if the value was not in the set */
    public boolean add(String value) throws BradatoException {
        // The local set changes only when the global map's listener reports the put, so the result
        // comes from the view before it.
        boolean added = !values.contains(value);
        map.put(value, value);
        return added;
    }

    /** @return true if the value was in the set */
    public boolean remove(String value) throws BradatoException {
        boolean removed = values.contains(value);
        // Removal is written as a null value, which the listener turns into a removal.
        map.put(value, null);
        return removed;
    }

    public boolean contains(String value) throws BradatoException {
        return values.contains(value);
    }

    /** Iterates over the values the set holds now. */
    @Override
    public Iterator<String> iterator() {
        // Iterates over a snapshot, so concurrent updates do not disturb it and the iterator
        // cannot change the set.
        return new ArrayList<String>(values).iterator();
    }

    /** Stops listening; the values stay in the shared set. */
    @Override
    public void close() throws IOException {
        // The map is closed even if stopping the listener fails.
        try {
            listening.close();
        } finally {
            map.close();
        }
    }
}
