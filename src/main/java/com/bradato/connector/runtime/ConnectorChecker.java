package com.bradato.connector.runtime;

import com.bradato.admin.api.model.ConnectorDefinition;
import com.bradato.sdk.BradatoException;

/**
 * Checks connector definitions.
 */
public interface ConnectorChecker {

    /**
     * Checks a connector definition when the node starts.
     *
     * @throws BradatoException if the definition can not run on this node
     */
    void checkOnAieStart(ConnectorDefinition def) throws BradatoException;
}
