package com.bradato.platform.store.audit;

import com.bradato.sdk.BradatoException;
import com.bradato.sdk.client.audit.AuditClientSummary;
import com.bradato.sdk.client.exposedapi.ExposedApi;

import java.util.List;
import java.util.UUID;

/**
 * The administrative service of the audit store: the bookkeeping of loss detection and the error
 * report of a client.
 */
public interface AieSystemAuditApi extends ExposedApi {

  /**
   * @return the highest sequence id of the client's records that loss detection has judged, or -1
   */
  long getLastLossDetectionSequence(UUID clientId) throws BradatoException;

  /**
   * Records the highest sequence id of the client's records that loss detection has judged, read
   * back by getLastLossDetectionSequence.
   */
  void setLastLossDetectionSequence(UUID clientId, long sequenceId) throws BradatoException;

  /** Replaces the stored summary of the client with the given one. */
  void updateSummary(AuditClientSummary summary) throws BradatoException;

  /** @return the errors recorded for the client, grouped by kind */
  List<ErrorRow> getErrorSummary(UUID clientId) throws BradatoException;
}
