package com.bradato.platform.util;

import java.util.concurrent.locks.Lock;

/**
 * A lock that may be broken from outside its holder, for instance when the session backing a
 * distributed lock is lost. The holder learns of it through its {@link BreakableLockListener}.
 */
public interface BreakableLock extends Lock {
}
