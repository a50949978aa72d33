package com.bradato.admin.api.model.config;

import com.bradato.platform.util.BreakableLock;
import com.bradato.platform.util.BreakableLockListener;
import com.bradato.platform.util.BreakableReadWriteLock;
import com.bradato.sdk.BradatoException;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * A read/write lock across the nodes of a project, made of a local read/write lock and one
 * breakable lock of the configuration manager. Readers of one node share the local read lock, but
 * every holder, reader or writer, also holds the project-wide lock while it holds the local one,
 * so across nodes the lock is exclusive.
 */
public class BreakableReadWriteLockImpl implements BreakableReadWriteLock {
    private final String name;
    private final String owner;
    private final ReentrantReadWriteLock local = new ReentrantReadWriteLock();
    private final BreakableLock global;
    private final Lock readLock;
    private final Lock writeLock;

    /**
     * @param name the name of the lock, shared by all nodes
     * @param owner the node taking the lock
     * @param manager makes the project-wide lock
     * @param listener told if the project-wide lock is broken
     */
    public BreakableReadWriteLockImpl(String name, String owner, ConfigurationManager manager, BreakableLockListener listener)
        throws BradatoException {
        this.name = name;
        this.owner = owner;
        // Named "rwlock-" + name, so "index" gives "rwlock-index". Every node must pass the same
        // name to share the lock.
        this.global = manager.createLock("rwlock-" + name, listener);
        // Both views wrap the same project-wide lock. A reader on one node therefore keeps out
        // readers and writers on every other node.
        this.readLock = new Combined(local.readLock());
        this.writeLock = new Combined(local.writeLock());
    }

    @Override
    public Lock readLock() {
        return readLock;
    }

    @Override
    public Lock writeLock() {
        return writeLock;
    }

    @Override
    public String toString() {
        return "BreakableReadWriteLock[" + name + " on " + owner + "]";
    }

    /** Takes the local lock, then the project-wide lock; releases them the other way round. */
    private final class Combined implements Lock {
        private final Lock first;

        Combined(Lock first) {
            this.first = first;
        }

        @Override
        public void lock() {
            // The local lock comes first, so threads of one node wait locally before contending
            // for the project lock. If the project lock fails, the local lock is released, so it
            // is not left held.
            first.lock();
            try {
                global.lock();
            } catch (RuntimeException e) {
                first.unlock();
                throw e;
            }
        }

        @Override
        public void lockInterruptibly() throws InterruptedException {
            first.lockInterruptibly();
            try {
                global.lockInterruptibly();
            } catch (InterruptedException | RuntimeException e) {
                first.unlock();
                throw e;
            }
        }

        @Override
        public boolean tryLock() {
            if (!first.tryLock()) {
                return false;
            }
            // Stays false when tryLock throws, so the finally block also releases the local lock
            // then.
            boolean ok = false;
            try {
                ok = global.tryLock();
                return ok;
            } finally {
                if (!ok) {
                    first.unlock();
                }
            }
        }

        @Override
        public boolean tryLock(long time, TimeUnit unit) throws InterruptedException {
            // The deadline is taken before the first wait, so both waits together stay within the
            // timeout. Of 100 ms, 30 spent locally leaves 70 for the project lock. A negative
            // remainder is clamped to 0.
            long deadline = System.nanoTime() + unit.toNanos(time);
            if (!first.tryLock(time, unit)) {
                return false;
            }
            boolean ok = false;
            try {
                ok = global.tryLock(Math.max(0L, deadline - System.nanoTime()), TimeUnit.NANOSECONDS);
                return ok;
            } finally {
                if (!ok) {
                    first.unlock();
                }
            }
        }

        @Override
        public void unlock() {
            // Released in reverse order. The finally block frees the local lock even if releasing
            // the project lock throws.
            try {
                global.unlock();
            } finally {
                first.unlock();
            }
        }

        @Override
        public Condition newCondition() {
            // A condition cannot span the nodes that share the project lock.
            throw new UnsupportedOperationException("Conditions are not supported by a project-wide lock");
        }
    }
}
