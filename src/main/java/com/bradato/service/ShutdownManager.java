package com.bradato.service;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Runs registered hooks when the JVM shuts down, newest first, on a single JVM shutdown thread.
 * A hook that throws does not keep the others from running.
 */
public final class ShutdownManager {

    private static final Set<Runnable> hooks = new LinkedHashSet<Runnable>();
    private static Thread thread = null;
    private static boolean shuttingDown = false;

    private ShutdownManager() {
    }

    /**
     * @throws IllegalStateException if the JVM is already shutting down
     */
    public static synchronized void addShutdownHook(Runnable hook) {
        if (shuttingDown) {
            throw new IllegalStateException("Shutdown in progress");
        }
        if (thread == null) {
            // A single JVM hook is registered on the first add and stays registered even when
            // every hook is removed again; it then runs an empty list.
            thread = new Thread("bradato-shutdown") {
                @Override
                public void run() {
                    runHooks();
                }
            };
            Runtime.getRuntime().addShutdownHook(thread);
        }
        // A hook added twice runs once, and the set keeps the order of adding for the reverse run.
        hooks.add(hook);
    }

    /** @return true if the hook was registered */
    public static synchronized boolean removeShutdownHook(Runnable hook) {
        return hooks.remove(hook);
    }

    static void runHooks() {
        List<Runnable> toRun;
        // Shutdown is marked and the hooks are copied under the lock, so they run without it and a
        // hook that adds another gets IllegalStateException.
        synchronized (ShutdownManager.class) {
            shuttingDown = true;
            toRun = new ArrayList<Runnable>(hooks);
            hooks.clear();
        }
        for (int i = toRun.size() - 1; i >= 0; i--) {
            try {
                toRun.get(i).run();
            } catch (Throwable t) {
                System.err.println("Shutdown hook failed: " + t);
            }
        }
    }
}
