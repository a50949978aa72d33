/*
 * Command that does nothing when executed and, unlike the other commands here, refuses to be
 * inverted.
 */
package com.bradato.platform.dynamic;

import com.bradato.app.config.Configuration;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.error.PlatformError;

public class RollbackCompleteCommand implements ConfigurationCommand {

    public RollbackCompleteCommand() {
        
    }

    @Override
    public ConfigurationCommand invert() throws BradatoException {
        // Every invert call fails with a DYNAMIC_CHANGE_FAILED error instead of returning a
        // command.
        throw new BradatoException(PlatformError.DYNAMIC_CHANGE_FAILED, "RollbackCompleteCommand cannot be inverted");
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
