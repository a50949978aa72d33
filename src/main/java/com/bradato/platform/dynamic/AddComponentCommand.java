/*
 * Configuration command that puts one component into the runtime configuration's component
 * palette, keyed by the component's name. Its inverse is a RemoveComponentCommand for the same
 * component. Before queueing, the component's input URIs are made host-independent, and localize
 * turns them back into URIs for this host.
 */
package com.bradato.platform.dynamic;

import com.bradato.app.config.Component;
import com.bradato.app.config.Configuration;
import com.bradato.sdk.BradatoException;

/**
 * Add a component to the configuration.
 */
public class AddComponentCommand implements ConfigurationCommand {
  private final Component component;
  
  /**
   * Construct an instance of this command.
   * @param component the component to add
   */
  public AddComponentCommand(Component component) {
    this.component = component;
  }

  @Override
  public ConfigurationCommand invert() throws BradatoException {
    return new RemoveComponentCommand(component);
  }

  @Override
  public void encodeLocalUris() {
    // Replaces the component's input URI list in place with the encoded form.
    ConfigurationCommandUtils.encodeComponentUris(component);
  }

  @Override
  public void localize() {
    ConfigurationCommandUtils.decodeComponentUris(component);
  }

  @Override
  public void execute(Configuration sourceCfg, Configuration runtimeCfg) throws BradatoException {
    runtimeCfg.getComponentPalette().put(component.getName(), component, false);
  }
}
