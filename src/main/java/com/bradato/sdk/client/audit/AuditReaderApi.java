package com.bradato.sdk.client.audit;

import com.bradato.sdk.BradatoException;
import com.bradato.sdk.client.exposedapi.ExposedApi;

import java.util.List;
import java.util.UUID;

/**
 * Reads the audit store.
 */
public interface AuditReaderApi extends ExposedApi {

    /**
     * @return the clients that fed recently
     */
    List<UUID> getActiveClients() throws BradatoException;

    /**
     * These are the clients that have not fed recently, as opposed to getActiveClients.
     */
    List<UUID> getInactiveClients() throws BradatoException;

    /**
     * Counts for one client, by outcome and by message class.
     */
    AuditClientSummary getSummary(UUID clientId) throws BradatoException;

    /**
     * @return at most max records of the client, from the sequence id on, in sequence order
     */
    List<AuditDetail> getAuditDetails(UUID clientId, long fromSequenceId, int max) throws BradatoException;

    /**
     * @return the records of the document or message id
     */
    Iterable<AuditDetail> getAuditDetails(String id, UUID clientId) throws BradatoException;

    /**
     * These are the client's records that share the id AuditDetail.getCorrelationId gives,
     * following one document through the workflows.
     */
    Iterable<AuditDetail> getByCorrelationId(UUID clientId, UUID correlationId) throws BradatoException;

    /**
     * @return the records marked lost with sequence ids in the range, in sequence order
     */
    Iterable<AuditDetail> getLostDetails(long fromSequenceId, long toSequenceId) throws BradatoException;
}
