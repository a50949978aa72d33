package com.bradato.platform.util;

import com.bradato.sdk.event.SystemEvent;

import java.util.List;

/**
 * A system event publisher that chains multiple publishers together in a list. Each event is
 * passed to every publisher of the provided <code>publishers</code> {@link List} in sequence.
 * <p/>
 */
public class ChainedSystemEventPublisher implements SystemEventPublisher {

  /**
   * Must be set before publishing, or publishSystemEvent throws a NullPointerException.
   */
  private List<SystemEventPublisher> publishers = null;

  /**
   * Passes the system event to all implementors of {@link SystemEventPublisher} as provided via
   * <code>publishers</code> {@link List}.
   * 
   * @see SystemEventPublisher#publishSystemEvent(com.bradato.sdk.event.SystemEvent)
   */
  @Override
  public void publishSystemEvent(final SystemEvent event) {
    // Publishers run in list order on the caller's thread; an exception from one stops delivery to
    // the rest.
    for (final SystemEventPublisher pub : publishers) {
      pub.publishSystemEvent(event);
    }
  }

  /**
   * @return the publishers
   */
  public List<SystemEventPublisher> getPublishers() {
    return publishers;
  }

  /**
   * @param publishers
   *          the publishers to set
   */
  public void setPublishers(List<SystemEventPublisher> publishers) {
    this.publishers = publishers;
  }

}
