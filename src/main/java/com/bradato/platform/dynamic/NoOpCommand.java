/*
 * Command that changes nothing, used as the inverse for commands that have nothing to undo.
 */
package com.bradato.platform.dynamic;

import com.bradato.app.config.Configuration;
import com.bradato.sdk.BradatoException;

/**
 * Dummy command that does nothing when executed.
 */
public class NoOpCommand implements ConfigurationCommand {

    @Override
    public ConfigurationCommand invert() throws BradatoException {
        // Being its own inverse, undoing a no-op is again a no-op.
        return this;
    }

    @Override
    public void execute(Configuration sourceCfg, Configuration runtimeCfg) throws BradatoException {
    }

    @Override
    public void encodeLocalUris() {
    }
    
    @Override
    public void localize() {
    }

}
