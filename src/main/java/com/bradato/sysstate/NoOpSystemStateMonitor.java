/*
 * Answers every query of the system state monitor as if nothing were queued, handled or
 * registered, and drops every reported event and collector. SystemState holds one at start and
 * whenever a null monitor is set.
 */
package com.bradato.sysstate;

import com.bradato.sdk.esb.PlatformMessage;
import com.bradato.sdk.ingest.IngestDocument;
import com.bradato.sdk.util.BaseTypesMap;

import java.util.Collection;
import java.util.Collections;
import java.util.UUID;

/**
 * A monitor that keeps no state: nothing is ever reported present or in flight.
 */
public class NoOpSystemStateMonitor implements SystemStateMonitor {

  @Override
  public Collection<ComponentRuntimeState> getComponentStates() {
    // Empty and immutable, so adding to the returned collection throws
    // UnsupportedOperationException.
    return Collections.emptyList();
  }

  @Override
  public boolean isMessagePresent(UUID clientId, String msgId) {
    // No state is kept, so no message is ever reported as queued or being handled.
    return false;
  }

  @Override
  public boolean isDocumentPresent(UUID clientId, UUID correlationId) {
    return false;
  }

  @Override
  public int getNumDocumentsInFlight() {
    // Zero, matching the empty collection that getDocumentStates returns.
    return 0;
  }

  @Override
  public Collection<DocumentState> getDocumentStates() {
    return Collections.emptyList();
  }

  @Override
  public void startEvent(ComponentEvent event, PlatformMessage msg, String componentName, String docIdOrUri) {
  }

  @Override
  public void stopEvent(ComponentEvent event) {
  }

  @Override
  public void startDocumentEvent(PlatformMessage msg, String componentName, IngestDocument doc) {
  }

  @Override
  public void stopDocumentEvent(PlatformMessage msg, String componentName, IngestDocument doc, long durationInNano) {
  }

  /**
   * The collector is dropped, so it never hears of a document and the metrics query below finds
   * nothing.
   */
  @Override
  public void registerMetricsCollectorForComponent(String fullyQualifiedComponentName, MetricsCollector metricsCollector) {
  }

  @Override
  public BaseTypesMap<String, Object> getCollectedMetricsForComponent(String fullyQualifiedComponentName,
      Class<? extends MetricsCollector> metricsCollectorClass) {
    // Null is what the interface documents when no collector of the class is registered.
    return null;
  }

  @Override
  public void clearCollectedMetricsForComponent(String fullyQualifiedComponentName,
      Class<? extends MetricsCollector> metricsCollectorClass) {
  }
}
