package com.bradato.lucene.index;

import com.bradato.platform.engine.EngineDef;
import com.bradato.sdk.error.SearchEngineError;
import com.bradato.util.BradatoLogger;

import java.io.Closeable;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Internal class which manages the lease on commit points in the index.
 *
 * <p>Searchers acquire and release leases on the commit points they use. A background thread periodically
 * writes the union of all leased commit points, together with an expiration time, to the lease data node.</p>
 */
public class CommitLease implements Closeable, Runnable {
    /** Logger for this class. */
    private static final BradatoLogger log = BradatoLogger.getLogger(CommitLease.class);

    /** Default time to keep a lease renewed, one hour. */
    private static final long DEFAULT_LEASE_TTL = 3600000L;

    /** The configuration with the parent nodes/zones. */
    private final EngineDef config;

    /** The active leases that need to be renewed. */
    private final Map<Long, ZoneVersion[]> leases = new ConcurrentHashMap<>();

    /** The data node holding the lease. */
    private final EngineDef.DataNode lease;

    /** A timestamp on when the next renew has to happen. */
    private long nextLeaseRenew = Long.MAX_VALUE;

    /** The renewal thread, or null if there is no lease. */
    protected final Thread thread;

    /** The lease TTL in milliseconds. */
    private final long ttl;

    /** The lease renewal time, ttl / 2. */
    private final long renewTime;

    /** The thread group for the thread. */
    private final ThreadGroup group = new ThreadGroup("CommitLease");

    /** A flag signalling the renewal thread should stay alive. */
    private volatile boolean active = true;

    /**
     * Creates a new lease with the default TTL.
     *
     * @param config The configuration to use.
     */
    public CommitLease(final EngineDef config) {
        this(config, DEFAULT_LEASE_TTL);
    }

    /**
     * Creates a new lease with the specified TTL.
     *
     * @param config The configuration to use.
     * @param ttl The lease TTL in milliseconds.
     */
    public CommitLease(final EngineDef config, final long ttl) {
        this.config = config;
        this.ttl = ttl;
        // The lease is rewritten halfway through its TTL. With the default of one hour, it is
        // renewed every 30 minutes and stays valid for 60.
        this.renewTime = ttl / 2;
        this.lease = config.commitLease();

        if (this.lease != null) {
            // renewal thread
            this.thread = new Thread(this.group, this, "CommitLease-" + config.getQualifiedName());
            this.thread.start();
        } else {
            this.thread = null;
        }
    }

    @Override
    public void close() {
        if (this.thread != null) {
            try {
                // Setting the flag under the monitor and notifying wakes the thread out of wait(),
                // and it then exits by way of waitForRenew's InterruptedException.
                synchronized (this) {
                    this.active = false;
                    notifyAll();
                }

                // wait for the thread to shutdown
                this.thread.join(1000L);
                // If the thread is stuck in renewLease, for example blocked on I/O, it is
                // interrupted repeatedly until it finishes.
                while (this.thread.isAlive()) {
                    this.thread.interrupt();
                    this.thread.join(1000L);
                }

                // Deleting the lease node makes the held commit points free again right away,
                // instead of when the lease expires.
                if (this.lease != null) {
                    try {
                        this.lease.delete();
                    } catch (final RuntimeException e) {
                        log.warn(SearchEngineError.RENEW_LEASE_ERROR, e, "Failed to delete lease on close");
                    }
                }
            }
            catch (final InterruptedException e) {
                Thread.currentThread().interrupt();
                log.warn(SearchEngineError.ENGINE_OFFLINE, e, "Interrupted while stopping commit lease renewer");
            }
        }
    }

    /**
     * Adds a commit point lease for the specified id.
     *
     * @param searcherId The searcher that is holding this commit point.
     * @param lease The commit point to keep open.
     */
    public void acquire(final long searcherId, final ZoneVersion... lease) {
        // A second acquire with the same searcherId replaces that searcher's earlier commit
        // points.
        this.leases.put(searcherId, lease);
        updateLease();
    }

    /**
     * Removes a lease on a commit point for a specified id.
     *
     * @param searcherId The searcher that was holding the commit point, and no longer needs it.
     */
    public void release(final long searcherId) {
        this.leases.remove(searcherId);
        updateLease();
    }

    /**
     * Resets the renewal timer to force an updated lease to be written out.
     */
    protected synchronized void updateLease() {
        // Forces renewal on the next wake-up, so acquires and releases are written out promptly
        // instead of waiting for the renewal period.
        this.nextLeaseRenew = 0;
        notifyAll();
    }

    /**
     * Writes all leased commit points with a new expiration time to the lease.
     *
     * @throws Exception If the lease could not be written.
     */
    protected void renewLease() throws Exception {
        // A set, so a commit point held by several searchers is written only once.
        final Set<ZoneVersion> zones = new HashSet<>();
        for (final ZoneVersion[] lease : this.leases.values()) {
            for (final ZoneVersion zone : lease) {
                zones.add(zone);
            }
        }


        final long expireTime = System.currentTimeMillis() + this.ttl;
        // Format is "versions@expireMillis". The parse methods split at the last '@', so the
        // version text can contain '@' without breaking them.
        final String value = ZoneVersion.toString(zones) + "@" + expireTime;

        log.debug("Renewing lease for commit points: %s", value);
        this.lease.setValue(value);
    }

    /**
     * Returns true if it is time to renew the lease. Returns false if the thread should sleep more to wait for it to be time to renew.
     *
     * @return True if it is time to renew.
     * @throws InterruptedException If the lease is no longer active.
     */
    protected synchronized boolean waitForRenew() throws InterruptedException {
        if (this.active) {
            final long now = System.currentTimeMillis();
            final long sleepTime = this.nextLeaseRenew - now;
            // sleep until it is time
            if (sleepTime > 0) {
                // sleep between 100ms and 10000ms, we'll renew the lease (if needed) on the next iteration after 10 seconds
                // or any notify, and renew if we've slept long enough.
                wait(Math.max(Math.min(10000, sleepTime), 100L));
            } else {
                // The next renewal is scheduled before the write is attempted. If the write fails,
                // run() moves it forward so the write is retried after the minimum wait.
                this.nextLeaseRenew = now + this.renewTime;
                return true;
            }
        } else {
            // exit
            throw new InterruptedException();
        }

        return false;
    }


    /**
     * Moves the next renewal forward so a failed write is retried after the minimum wait.
     */
    private synchronized void scheduleRetry() {
        this.nextLeaseRenew = Math.min(this.nextLeaseRenew, System.currentTimeMillis() + 100L);
    }

    @Override
    public void run() {
        this.config.setLoggerComponentName();
        try {
            while (true) {
                try {
                    while (true) {
                        // we will only be interrupted if shutting down, so just exit
                        if (waitForRenew()) {
                            renewLease();
                        }
                    }
                } catch (final InterruptedException e) {
                    // Interruption comes only from close, so it skips the retry loop and ends the
                    // thread. Every other failure is logged and the loop continues.
                    throw e; // rethrow
                } catch (final Throwable e) {
                    // log and retry
                    log.warn(SearchEngineError.RENEW_LEASE_ERROR, e, "Lease renewal failed");
                    scheduleRetry();
                }
            }
        } catch (final InterruptedException e) {
            log.debug("Lease renewal thread interrupted");
        }
    }

    /**
     * Parses the commit point versions from lease data.
     *
     * @param data The data to parse.
     * @return The versions of the commit point, or the default version if the data has no expiration time.
     */
    public static ZoneVersion[] parseCommitPoint(final String data) {
        // Data without '@' is read as the empty, default version.
        final int pos = data.lastIndexOf('@');
        if (pos != -1) {
            return ZoneVersion.valueOf(data.substring(0, pos));
        }
        // no expiration separator, use the default version
        return ZoneVersion.getDefaultVersion();
    }

    /**
     * Parses the expiration time from the provided lease data.
     *
     * @param data The lease data to parse.
     * @return The expiration time, or 0 if it is not set or invalid.
     */
    public static long parseExpireTime(final String data) {
        final int pos = data.lastIndexOf('@');
        if (pos != -1) {
            try {
                // A missing or unparsable expiration comes back as 0, which is earlier than any
                // real time.
                return Long.parseLong(data.substring(pos + 1));
            } catch (final NumberFormatException e) {
                // ignore
                return 0;
            }
        }

        // not set, return 0
        return 0;
    }
}
