package com.bradato.app.config.zookeeper.groups;

import com.bradato.admin.api.model.config.MasterEngine;
import com.bradato.admin.api.model.config.MasterEngineElection;
import com.bradato.global.GlobalStateClient;
import com.bradato.sdk.error.PlatformError;
import com.bradato.util.BradatoLogger;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.recipes.locks.InterProcessSemaphoreMutex;
import org.apache.curator.framework.state.ConnectionState;
import org.apache.curator.framework.state.ConnectionStateListener;
import org.apache.zookeeper.KeeperException;

/**
 * An election among the processes of a project: at most one registered master holds it at a
 * time. While this participant does not hold it, a background thread tries to take it whenever
 * the master accepts the election's version (the data of
 * <code>globals/elections/&lt;name&gt;</code>); the winner is told through
 * {@link MasterEngine#nowMaster(Lock, String)} and gives the election up with {@link #unlock()}
 * or {@link #close()}. A master whose ZooKeeper connection is lost is no longer master: it is told
 * through {@link MasterEngine#notMaster()} and competes again once connected.
 */
public class ZooKeeperMasterEngineElection implements MasterEngineElection, Lock {

    private static final BradatoLogger log = BradatoLogger.getLogger(ZooKeeperMasterEngineElection.class);

    /** How long one attempt to take the election waits before the version is checked again. */
    private static final long ATTEMPT_MS = 1000L;

    private final GlobalStateClient client;
    private final String name;
    private final String path;
    /**
     * A semaphore mutex is not tied to a thread. That lets unlock or the connection watcher
     * release what the competing thread acquired.
     */
    private final InterProcessSemaphoreMutex mutex;
    private final ConnectionStateListener connectionWatcher = new ConnectionStateListener() {
        @Override
        public void stateChanged(CuratorFramework c, ConnectionState newState) {
            // SUSPENDED counts too: mastership is dropped as soon as the connection is in doubt,
            // not only when the session is lost.
            if (newState == ConnectionState.SUSPENDED || newState == ConnectionState.LOST) {
                lost();
            }
        }
    };

    /**
     * These four fields are guarded by this. compete waits on the same monitor while held is true.
     */
    private MasterEngine master = null;
    private Thread thread = null;
    private boolean held = false;
    private boolean closed = false;

    public ZooKeeperMasterEngineElection(GlobalStateClient client, String electionName) {
        if (electionName == null || electionName.isEmpty() || electionName.indexOf('/') != -1) {
            throw new IllegalArgumentException("election names can not contain slashes: " + electionName);
        }
        this.client = client;
        this.name = electionName;
        this.path = "globals/elections/" + electionName;
        this.mutex = new InterProcessSemaphoreMutex(client.getCurator(), client.resolve(path + "/lock"));
    }

    /**
     * Registers the master of this participant and starts competing for the election.
     *
     * @throws IllegalStateException if a master is already registered
     */
    @Override
    public synchronized void registerMaster(MasterEngine engine) {
        if (master != null) {
            throw new IllegalStateException("Listener already registered");
        }
        if (closed) {
            throw new IllegalStateException("Election " + name + " is closed");
        }
        master = engine;
        thread = new Thread("election-" + name) {
            @Override
            public void run() {
                compete();
            }
        };
        // Daemon, so the competing thread never keeps the JVM alive.
        thread.setDaemon(true);
        // The watcher is registered before the thread starts, so a connection loss right after the
        // first win is seen.
        client.getCurator().getConnectionStateListenable().addListener(connectionWatcher);
        thread.start();
    }

    /** The connection went away while this participant may hold the election. */
    private void lost() {
        MasterEngine m;
        synchronized (this) {
            // Nothing to give up unless held. After close, close has already done the release.
            if (!held || closed) {
                return;
            }
            held = false;
            m = master;
            // Wakes compete so it starts competing again.
            notifyAll();
        }
        // Release and notMaster run outside the monitor, so a slow release or a callback into this
        // election blocks no other method.
        release();
        m.notMaster();
    }

    /** @return the version of the election, null if none was set */
    public String getGlobalVersion() {
        try {
            return new String(client.getData(path, null, null), StandardCharsets.UTF_8);
        } catch (KeeperException.NoNodeException e) {
            return null;
        } catch (KeeperException | InterruptedException e) {
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            throw new IllegalStateException("Failed to read the version of election " + name, e);
        }
    }

    private void compete() {
        while (true) {
            synchronized (this) {
                // Woken by unlock, lost or close.
                while (held && !closed) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                if (closed) {
                    return;
                }
            }
            try {
                String version = getGlobalVersion();
                // The version is read again on every attempt, and the master may refuse it. A
                // refused round sleeps 1 s. A timed-out acquire waits 1 s and then sleeps 1 s
                // more.
                if (master.canMasterAcquire(version) && mutex.acquire(ATTEMPT_MS, TimeUnit.MILLISECONDS)) {
                    synchronized (this) {
                        // Close came during acquire. It saw held as false and will not release, so
                        // the mutex is given back here.
                        if (closed) {
                            mutex.release();
                            return;
                        }
                        held = true;
                    }
                    // Called on the competing thread outside the monitor. The loop then waits
                    // until held turns false.
                    master.nowMaster(this, version);
                } else {
                    Thread.sleep(ATTEMPT_MS);
                }
            } catch (InterruptedException e) {
                return;
            } catch (Exception e) {
                log.warn(PlatformError.FAILED_READ_FROM_CONFIG_SERVER, e, "Error in election %s", name);
                try {
                    Thread.sleep(ATTEMPT_MS);
                } catch (InterruptedException ie) {
                    return;
                }
            }
        }
    }

    /** @return true while this participant holds the election */
    public synchronized boolean isHeld() {
        return held;
    }

    /**
     * Gives the election up; this participant competes again after a pause, so the others get
     * their chance first.
     *
     * @throws IllegalStateException if this participant does not hold the election
     */
    @Override
    public void unlock() {
        synchronized (this) {
            if (!held) {
                throw new IllegalStateException("lock not acquired");
            }
            // Held is cleared before the release, so a concurrent lost or close does not release a
            // second time.
            held = false;
        }
        release();
        try {
            // The 100 ms pause before waking compete lets other participants take the mutex first.
            Thread.sleep(ATTEMPT_MS / 10);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        synchronized (this) {
            notifyAll();
        }
    }

    /** Leaves the election, giving it up if held. */
    @Override
    public void close() {
        boolean wasHeld;
        Thread t;
        synchronized (this) {
            if (closed) {
                return;
            }
            closed = true;
            wasHeld = held;
            held = false;
            t = thread;
            notifyAll();
        }
        if (t != null) {
            // Ends the competing thread's wait, sleep or acquire.
            t.interrupt();
        }
        client.getCurator().getConnectionStateListenable().removeListener(connectionWatcher);
        // Only a held election is released here. An acquire still in progress is released by
        // compete itself.
        if (wasHeld) {
            release();
        }
    }

    /**
     * Errors are logged, not thrown. After a lost connection the release may well fail.
     */
    private void release() {
        try {
            mutex.release();
        } catch (Exception e) {
            log.warn(PlatformError.FAILED_WRITE_TO_CONFIG_SERVER, e, "Failed to release election %s", name);
        }
    }

    /** The election is taken only through the election itself. */
    @Override
    public void lock() {
        // Lock is implemented only so the winner can give the election up through unlock.
        throw new UnsupportedOperationException("cannot lock");
    }

    @Override
    public void lockInterruptibly() {
        throw new UnsupportedOperationException("cannot lock");
    }

    @Override
    public boolean tryLock() {
        throw new UnsupportedOperationException("cannot lock");
    }

    @Override
    public boolean tryLock(long time, TimeUnit unit) {
        throw new UnsupportedOperationException("cannot lock");
    }

    @Override
    public Condition newCondition() {
        throw new UnsupportedOperationException();
    }
}
