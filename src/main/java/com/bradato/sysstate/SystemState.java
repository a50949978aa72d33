package com.bradato.sysstate;

/**
 * Holds the system state monitor of the node. Until a node starts, and after it stops, the monitor
 * does nothing.
 */
public final class SystemState {

  /**
   * Volatile, so a monitor set on one thread is seen by all others without locking.
   */
  private static volatile SystemStateMonitor monitor = new NoOpSystemStateMonitor();

  private SystemState() {
  }

  /** @return the monitor in use */
  public static SystemStateMonitor instance() {
    return monitor;
  }

  /**
   * @param value the monitor to use; null puts back a monitor that does nothing
   */
  public static void setMonitor(SystemStateMonitor value) {
    // Null is never stored, so instance() never returns null.
    monitor = value == null ? new NoOpSystemStateMonitor() : value;
  }
}
