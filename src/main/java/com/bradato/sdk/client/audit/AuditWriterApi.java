package com.bradato.sdk.client.audit;

import com.bradato.sdk.BradatoException;
import com.bradato.sdk.client.exposedapi.ExposedApi;

import java.util.Date;
import java.util.UUID;

/**
 * Writes the audit store.
 */
public interface AuditWriterApi extends ExposedApi {

    /**
     * Adds one record to the audit store.
     */
    void audit(AuditDetail detail) throws BradatoException;

    /**
     * Notes that the client is still feeding.
     */
    void clientHeartbeat(UUID clientId) throws BradatoException;

    /**
     * Removes the client's records.
     */
    void purge(UUID clientId) throws BradatoException;

    /**
     * Removes records older than the date; a null client means all clients, a null date all
     * records.
     */
    void purge(UUID clientId, Date before) throws BradatoException;

    /**
     * Removes the records of the clients not active since the time.
     *
     * @return the number of clients purged
     */
    int purgeInactiveClients(long lastTimeToKeep) throws BradatoException;
}
