/*
 * Command that removes a component, by name, from the runtime configuration's component palette;
 * its inverse adds the same component back.
 */
package com.bradato.platform.dynamic;

import com.bradato.app.config.Component;
import com.bradato.app.config.Configuration;
import com.bradato.sdk.BradatoException;

public class RemoveComponentCommand implements ConfigurationCommand {

    private final Component component;
    
    public RemoveComponentCommand(Component component) {
        this.component = component;
    }
    
    @Override
    public ConfigurationCommand invert() throws BradatoException {
        return new AddComponentCommand(component);
    }

    @Override
    public void encodeLocalUris() {
    }
    
    @Override
    public void localize() {
    }

    @Override
    public void execute(Configuration sourceCfg, Configuration runtimeCfg) {
        // Only the name is used to find the entry, so the stored component's other fields do not
        // affect removal.
        runtimeCfg.getComponentPalette().remove(component.getName());
    }

}
