/*
 * Command that removes a connector's location entry from the runtime topology, keyed by connector
 * name; its inverse adds the same location back.
 */
package com.bradato.platform.dynamic;

import com.bradato.app.config.Configuration;
import com.bradato.app.config.global.ConnectorLocation;
import com.bradato.sdk.BradatoException;

public class RemoveConnectorLocation implements ConfigurationCommand {

    private final ConnectorLocation location;
    
    /**
     * The parameter named definition is the location that both execute and invert use.
     */
    public RemoveConnectorLocation(ConnectorLocation definition) {
        this.location = definition;
    }

    @Override
    public ConfigurationCommand invert() throws BradatoException {
        return new AddConnectorLocation(location);
    }

    @Override
    public void execute(Configuration sourceCfg, Configuration runtimeCfg) throws BradatoException {
        runtimeCfg.getTopology().removeConnectorLocation(location.getConnectorName());
    }

    @Override
    public void encodeLocalUris() {
    }
    
    @Override
    public void localize() {
    }
}
