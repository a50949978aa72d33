package com.bradato.sysstate;

import com.bradato.sdk.esb.PlatformMessage;
import com.bradato.sdk.ingest.IngestDocument;
import com.bradato.sdk.util.BaseTypesMap;

import java.util.Collection;
import java.util.UUID;

/**
 * Keeps track of what the workflow components and their threads are doing: which messages and
 * documents are where, and how busy each component is.
 */
public interface SystemStateMonitor {

  /**
   * What a thread is doing for a component, as reported by the bus.
   */
  enum ComponentEvent {
    /** A receiver or manager thread hands a message to a component. */
    TransferringToComponent,
    /** The bus runs a message through a component instance. */
    SystemProcessingMessage,
    /** The component instance itself handles the message. */
    InstanceProcessingMessage,
    /** A message leaving the component is being sent on. */
    SendingMessage
  }

  /** @return the state of every component seen so far */
  Collection<ComponentRuntimeState> getComponentStates();

  /** @return true if a message of the client with the given id is queued or being handled */
  boolean isMessagePresent(UUID clientId, String msgId);

  /** @return true if a document of the client with the given correlation id is queued or being handled */
  boolean isDocumentPresent(UUID clientId, UUID correlationId);

  /** @return the number of distinct documents queued or being handled */
  int getNumDocumentsInFlight();

  /** @return where each document or message is */
  Collection<DocumentState> getDocumentStates();

  /**
   * Marks the start of an event on the current thread.
   *
   * @param msg the message concerned, or null
   * @param componentName the qualified name of the component, or null for the one active on the
   *          thread
   * @param docIdOrUri the uri a message is sent to or received from, or null
   */
  void startEvent(ComponentEvent event, PlatformMessage msg, String componentName, String docIdOrUri);

  /** Marks the end of an event on the current thread. */
  void stopEvent(ComponentEvent event);

  /** Marks the start of the work on a document on the current thread. */
  void startDocumentEvent(PlatformMessage msg, String componentName, IngestDocument doc);

  /** Marks the end of the work on a document on the current thread. */
  void stopDocumentEvent(PlatformMessage msg, String componentName, IngestDocument doc, long durationInNano);

  /** Adds a collector that is told about each document a component works on. */
  void registerMetricsCollectorForComponent(String fullyQualifiedComponentName, MetricsCollector metricsCollector);

  /**
   * @return what the first collector of exactly the given class registered for the component
   *         collected, or null
   */
  BaseTypesMap<String, Object> getCollectedMetricsForComponent(String fullyQualifiedComponentName,
      Class<? extends MetricsCollector> metricsCollectorClass);

  /** Clears the collectors of exactly the given class registered for the component. */
  void clearCollectedMetricsForComponent(String fullyQualifiedComponentName, Class<? extends MetricsCollector> metricsCollectorClass);
}
