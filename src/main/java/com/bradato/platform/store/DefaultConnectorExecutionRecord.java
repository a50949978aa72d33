/*
 * Answers for a connector with no execution yet: every getter returns a fixed not-running value,
 * except the name and the creation timestamp.
 */
package com.bradato.platform.store;

import com.bradato.sdk.esb.ConnectorExecutionRecord;
import com.bradato.sdk.esb.ConnectorExecutionStatus;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * The record of a connector that has never run: not running, no documents sent.
 */
public class DefaultConnectorExecutionRecord implements ConnectorExecutionRecord, Serializable {
  private static final long serialVersionUID = 1L;

  private final String name;
  /**
   * Set when the record is built, so two records for one connector can differ in timestamp;
   * serialization keeps it.
   */
  private final long timestamp = System.currentTimeMillis();

  public DefaultConnectorExecutionRecord(String name) {
    this.name = name;
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public UUID getClientId() {
    // No client ran this connector, so callers get a null client id here and a null workflow
    // below.
    return null;
  }

  @Override
  public ConnectorExecutionStatus getStatus() {
    return ConnectorExecutionStatus.NOT_RUNNING;
  }

  @Override
  public long getFinishTime() {
    // Zero stands for no finish time, since no run has ended.
    return 0L;
  }

  @Override
  public long getDocumentsSent() {
    return 0L;
  }

  @Override
  public String getWorkflow() {
    return null;
  }

  @Override
  public List<String> getExtraRunInfo() {
    return Collections.emptyList();
  }

  @Override
  public boolean isExternal() {
    return false;
  }

  @Override
  public long getTimestamp() {
    return timestamp;
  }
}
