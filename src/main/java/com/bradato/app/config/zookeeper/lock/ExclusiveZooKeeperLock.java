/*
 * Provides a reentrant mutex shared across processes, built on Curator's InterProcessMutex at a
 * node under globals/locks, and reports a lost ZooKeeper connection to a listener. Each successful
 * acquisition goes through acquired(), which registers one connection-state watcher the first
 * time. unlock releases the mutex and drops the watcher once no thread of this process holds it.
 * Acquire or release errors are wrapped as GLOBAL_LOCK_BROKEN runtime exceptions naming the path.
 * Interruption and a release by a thread that does not hold the lock are passed on unwrapped.
 */
package com.bradato.app.config.zookeeper.lock;

import com.bradato.global.GlobalStateClient;
import com.bradato.platform.util.BreakableLock;
import com.bradato.platform.util.BreakableLockListener;
import com.bradato.sdk.BradatoRuntimeException;
import com.bradato.sdk.error.PlatformError;
import com.bradato.sdk.server.global.GlobalLock;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.recipes.locks.InterProcessMutex;
import org.apache.curator.framework.state.ConnectionState;
import org.apache.curator.framework.state.ConnectionStateListener;

/**
 * A lock held by at most one thread in all the processes of a project, kept in ZooKeeper under
 * <code>globals/locks/&lt;path&gt;</code>. Like a {@link java.util.concurrent.locks.ReentrantLock},
 * it is reentrant and released by the thread that took it. When the ZooKeeper connection is lost
 * while it is held, the lock can no longer be counted on and the listener is told.
 */
public class ExclusiveZooKeeperLock implements BreakableLock, GlobalLock {

    private final String path;
    private final InterProcessMutex mutex;
    private final CuratorFramework curator;
    private final BreakableLockListener listener;
    /**
     * Runs on Curator's connection-state events and checks isAcquiredInThisProcess, so a
     * connection drop while no thread here holds the lock notifies nobody.
     */
    private final ConnectionStateListener watcher = new ConnectionStateListener() {
        @Override
        public void stateChanged(CuratorFramework client, ConnectionState newState) {
            if ((newState == ConnectionState.SUSPENDED || newState == ConnectionState.LOST) && mutex.isAcquiredInThisProcess()) {
                broken();
            }
        }
    };
    /**
     * Guarded by this object's monitor; while it is true the watcher is registered, so repeated or
     * reentrant acquisitions add it only once.
     */
    private boolean watching = false;

    public ExclusiveZooKeeperLock(GlobalStateClient client, String path, BreakableLockListener listener) {
        String p = path;
        // Leading slashes are stripped so "/a" and "a" name the same node; for example "//jobs/x"
        // becomes "jobs/x", while "/" becomes empty and is rejected below.
        while (p.startsWith("/")) {
            p = p.substring(1);
        }
        if (p.isEmpty()) {
            throw new IllegalArgumentException("Empty lock path");
        }
        this.path = p;
        this.curator = client.getCurator();
        this.mutex = new InterProcessMutex(curator, client.resolve("globals/locks/" + p));
        this.listener = listener;
    }

    /**
     * The listener may be null; then a broken lock is reported to no one.
     */
    private void broken() {
        if (listener != null) {
            listener.lockBroken();
        }
    }

    private synchronized void acquired() {
        if (!watching) {
            curator.getConnectionStateListenable().addListener(watcher);
            watching = true;
        }
    }

    @Override
    public void lock() {
        try {
            mutex.acquire();
        } catch (Exception e) {
            throw failure(e, "take");
        }
        // Reached only after acquire has returned, so the watcher is never registered for a lock
        // that was not taken.
        acquired();
    }

    @Override
    public void lockInterruptibly() throws InterruptedException {
        // An already-interrupted thread fails at once without contacting ZooKeeper; an
        // interruption during the acquire below is passed on unwrapped.
        if (Thread.interrupted()) {
            throw new InterruptedException();
        }
        try {
            mutex.acquire();
        } catch (InterruptedException e) {
            throw e;
        } catch (Exception e) {
            throw failure(e, "take");
        }
        acquired();
    }

    @Override
    public boolean tryLock() {
        try {
            // A zero wait asks once and returns false if another holder has the lock; because this
            // signature cannot throw InterruptedException, the interrupt flag is restored instead.
            return tryLock(0L, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    @Override
    public boolean tryLock(long time, TimeUnit unit) throws InterruptedException {
        boolean ok;
        try {
            ok = mutex.acquire(time, unit);
        } catch (InterruptedException e) {
            throw e;
        } catch (Exception e) {
            throw failure(e, "take");
        }
        if (ok) {
            acquired();
        }
        return ok;
    }

    /**
     * @throws IllegalMonitorStateException if the calling thread does not hold the lock
     */
    @Override
    public void unlock() {
        try {
            mutex.release();
        } catch (IllegalMonitorStateException e) {
            throw e;
        } catch (Exception e) {
            throw failure(e, "release");
        } finally {
            // Runs even when release throws, and drops the watcher only once this process's
            // reentrant holds reach zero; a thread that locked twice keeps it after its first
            // unlock.
            synchronized (this) {
                if (watching && !mutex.isAcquiredInThisProcess()) {
                    curator.getConnectionStateListenable().removeListener(watcher);
                    watching = false;
                }
            }
        }
    }

    @Override
    public Condition newCondition() {
        throw new UnsupportedOperationException("Global locks have no conditions");
    }

    private BradatoRuntimeException failure(Exception e, String action) {
        return new BradatoRuntimeException(PlatformError.GLOBAL_LOCK_BROKEN, e, "Failed to %s global lock %s", action, path);
    }

    @Override
    public String toString() {
        return "globalLock(" + path + ")";
    }
}
