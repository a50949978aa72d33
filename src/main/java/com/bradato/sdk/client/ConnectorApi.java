package com.bradato.sdk.client;

import com.bradato.sdk.BradatoException;
import com.bradato.sdk.esb.ConnectorExecutionRecord;

import java.util.List;

/**
 * The connectors of a project: their names, their runs and their control.
 */
public interface ConnectorApi extends ConnectorControlApi {

    /**
     * These are the names that the other connector methods take as connectorName.
     */
    List<String> getNames() throws BradatoException;

    /**
     * @return the current (or else the latest) run of the connector, or null when it never ran
     */
    ConnectorExecutionRecord getExecutionInfo(String connectorName) throws BradatoException;
}
