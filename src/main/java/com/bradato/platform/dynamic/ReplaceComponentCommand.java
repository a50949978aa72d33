/*
 * Command that swaps a component in the runtime component palette for a new version; its inverse
 * swaps the old one back in.
 */
package com.bradato.platform.dynamic;

import com.bradato.app.config.Component;
import com.bradato.app.config.Configuration;
import com.bradato.sdk.BradatoException;

public class ReplaceComponentCommand implements ConfigurationCommand {

    private final Component oldComponent;
    private final Component newComponent;

    public ReplaceComponentCommand(Component oldComponent, Component newComponent) {
        this.oldComponent = oldComponent;
        this.newComponent = newComponent;
    }

    @Override
    public ConfigurationCommand invert() throws BradatoException {
        // Inverting exchanges old and new, so the inverse's execute puts oldComponent back into
        // the palette.
        return new ReplaceComponentCommand(newComponent, oldComponent);
    }

    @Override
    public void encodeLocalUris() {
        ConfigurationCommandUtils.encodeComponentUris(newComponent);
    }

    @Override
    public void localize() {
        ConfigurationCommandUtils.decodeComponentUris(newComponent);
    }

    @Override
    public void execute(Configuration sourceCfg, Configuration runtimeCfg) throws BradatoException {
        // Only the new component is passed here; oldComponent is read only by invert.
        runtimeCfg.getComponentPalette().replace(newComponent);
    }

}
