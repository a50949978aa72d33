package com.bradato.sdk.server.global;

import java.util.concurrent.locks.Lock;

/**
 * A lock held by at most one node at a time.
 */
public interface GlobalLock extends Lock {
}
