package com.bradato.admin.beans.connector;

import com.bradato.admin.api.model.ConnectorDefinition;
import com.bradato.sdk.BradatoException;

/**
 * Interface specification for connector configuration validator instances.
 */
public interface ConnectorValidator {
    /**
     * Throws to reject the definition. isNew is true for add and startup checks and false for
     * start checks.
     */
    public void validate(ConnectorDefinition connector, boolean isNew) throws BradatoException;
}
