/*
 * Rejects a connector whose node set, taken from the source configuration's defaulted connector
 * location, does not include the node this code runs on. The source configuration must be supplied
 * through updateSourceConfiguration before validate is called.
 */
package com.bradato.admin.beans.connector;

import com.bradato.admin.api.model.ConnectorDefinition;
import com.bradato.app.config.Configuration;
import com.bradato.app.config.global.ConnectorLocation;
import com.bradato.app.config.spring.SourceConfigurationAware;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.error.ConnectorError;
import com.bradato.service.Platform;

public class ConnectorLocationValidator implements ConnectorValidator, SourceConfigurationAware {
    /**
     * Volatile so that a configuration pushed in on one thread is seen by validators running on
     * other threads.
     */
    private volatile Configuration sourceCfg = null;
    
    @Override
    public void validate(ConnectorDefinition cd, boolean isNew) throws BradatoException {
     // check to make sure node selection includes the current node
        ConnectorLocation connLoc = sourceCfg.getDefaultedConnectorLocation(cd.getName());
        // isNew plays no part; the check is the same for new and existing connectors.
        if(!connLoc.getNodeSet().containsNode(Platform.instance.getNodeName())) {
            throw new BradatoException(ConnectorError.START_REQUESTED_ON_INVALID_NODE, 
                    "Connector [%s] is not allowed to run on node [%s].  It is only allowed to run on one of: %s ",
                    cd.getName(), Platform.instance.getNodeName(), connLoc.getNodeSet());
        }
    }

    @Override
    public void updateSourceConfiguration(Configuration cfg) {
        this.sourceCfg = cfg;

    }

}
