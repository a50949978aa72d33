package com.bradato.sysstate;

import com.bradato.sdk.esb.PlatformMessage;
import com.bradato.sdk.ingest.IngestDocument;
import com.bradato.sdk.util.BaseTypesMap;

/**
 * Collects metrics about the documents a component works on. Collectors are registered per
 * component with the {@link SystemStateMonitor}.
 */
public interface MetricsCollector {

  /**
   * The time spent on the document comes later, in stopProcessingDocument.
   */
  void startProcessingDocument(PlatformMessage msg, IngestDocument doc);

  /**
   * @param timeSpentProcessingDocument nanoseconds spent on the document
   */
  void stopProcessingDocument(PlatformMessage msg, IngestDocument doc, long timeSpentProcessingDocument);

  /** @return the metrics collected so far, or null if the collector keeps none */
  BaseTypesMap<String, Object> getCollectedMetrics();

  void clearCollectedMetrics();
}
