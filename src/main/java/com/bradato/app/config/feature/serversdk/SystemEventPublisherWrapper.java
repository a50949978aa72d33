/*
 * Adapts the SDK's SystemEventPublisher to the platform's publisher. Each warn, fatal or info call
 * builds a SystemEvent with the matching severity, the current time, this node's name and the
 * given metadata, then publishes it through the wrapped publisher.
 */
package com.bradato.app.config.feature.serversdk;

import com.bradato.sdk.event.SystemEvent;
import com.bradato.sdk.server.util.SystemEventPublisher;
import com.bradato.sdk.util.BaseTypesMap;
import com.bradato.service.Platform;

import java.util.Map;

public class SystemEventPublisherWrapper implements SystemEventPublisher {

  /**
   * The node name is read once, when the wrapper is constructed, so Platform.instance must already
   * be set then. Every event from this instance carries that same name.
   */
  private final String nodeset = Platform.instance.getNodeName();
  private final com.bradato.platform.util.SystemEventPublisher wrapped;

  public SystemEventPublisherWrapper(com.bradato.platform.util.SystemEventPublisher wrapped) {
    this.wrapped = wrapped;
  }

  private SystemEvent createEvent(SystemEvent.Severity sev, String subsystem, String description, Map<String, String> metadata) {
    SystemEvent event = new SystemEvent(sev, subsystem, description);
    // The timestamp is taken when the event is built, in epoch milliseconds.
    event.setDate(System.currentTimeMillis());
    event.setNodeset(nodeset);
    // The caller's string map is passed to the BaseTypesMap constructor, and the result is stored
    // as the event's metadata.
    event.setMetadata(new BaseTypesMap(metadata));
    return event;
  }

  @Override
  public void warnEvent(String subsystem, String description, Map<String, String> metadata) {
    wrapped.publishSystemEvent(createEvent(SystemEvent.Severity.SYS_WARN, subsystem, description, metadata));
  }

  @Override
  public void fatalEvent(String subsystem, String description, Map<String, String> metadata) {
    wrapped.publishSystemEvent(createEvent(SystemEvent.Severity.SYS_FATAL, subsystem, description, metadata));
  }

  @Override
  public void infoEvent(String subsystem, String description, Map<String, String> metadata) {
    wrapped.publishSystemEvent(createEvent(SystemEvent.Severity.SYS_INFO, subsystem, description, metadata));
  }

}
