package com.bradato.platform.util;

import com.bradato.sdk.event.SystemEvent;

/**
 * Publishes system events (warnings, failures, notices) to wherever they are kept or shown.
 */
public interface SystemEventPublisher {

  /**
   * This is handed one event at a time.
   */
  void publishSystemEvent(SystemEvent event);
}
