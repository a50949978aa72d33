package com.bradato.platform.util;

/**
 * Told when a {@link BreakableLock} held by its owner has been broken.
 */
public interface BreakableLockListener {

  /** Called once the lock can no longer be considered held. */
  void lockBroken();
}
