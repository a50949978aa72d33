/*
 * Command that removes a connector definition from the runtime configuration, refusing when the
 * connector is on this node and still running; its inverse adds the definition back.
 */
package com.bradato.platform.dynamic;

import com.bradato.admin.api.model.ConnectorDefinition;
import com.bradato.app.config.Configuration;
import com.bradato.app.config.global.Node;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.client.ConnectorApi;
import com.bradato.sdk.error.ConnectorError;
import com.bradato.sdk.esb.ConnectorExecutionRecord;
import com.bradato.sdk.esb.ConnectorExecutionStatus;
import com.bradato.service.Platform;

public class RemoveConnector implements ConfigurationCommand {
    
    private final ConnectorDefinition definition;
    
    public RemoveConnector(ConnectorDefinition definition) {
        this.definition = definition;
    }

    @Override
    public ConfigurationCommand invert() throws BradatoException {
        return new AddConnector(definition);
    }

    @Override
    public void execute(Configuration sourceCfg, Configuration runtimeCfg) throws BradatoException {
        // The node is looked up in the source topology by this platform instance's node name.
        Node n = sourceCfg.getTopology().getNode(Platform.instance.getNodeName());
        if (runtimeCfg.isConnectorOnNode(n, definition.getName())) {
            ConnectorApi api = runtimeCfg.getApplicationContext().getBean(ConnectorApi.class);
            ConnectorExecutionRecord cstatus = api.getExecutionInfo(definition.getName());
            // A connector blocks removal only when its status is not NOT_RUNNING and it is not
            // external; connectors not on this node are never checked.
            if (cstatus.getStatus() != ConnectorExecutionStatus.NOT_RUNNING && !cstatus.isExternal()) {
                throw new BradatoException(ConnectorError.ALREADY_CRAWLING,
                                     "Connector %s cannot be modified or removed; it is currently running",
                                     definition.getName());
            }
        }

        // Reached only when the connector is absent from this node or not running locally.
        runtimeCfg.removeConnector(definition.getName());
    }

    @Override
    public void encodeLocalUris() {
    }
    
    @Override
    public void localize() {
    }
}
