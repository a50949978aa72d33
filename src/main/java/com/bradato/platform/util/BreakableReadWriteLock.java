package com.bradato.platform.util;

import java.util.concurrent.locks.ReadWriteLock;

/**
 * A read/write lock whose locks may be broken from outside, see {@link BreakableLock}.
 */
public interface BreakableReadWriteLock extends ReadWriteLock {
}
