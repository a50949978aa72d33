/*
 * Configuration command that adds one connector definition to the runtime configuration and
 * inverts to RemoveConnector for that same definition. It rewrites no URIs, so encodeLocalUris and
 * localize do nothing.
 */
package com.bradato.platform.dynamic;

import com.bradato.admin.api.model.ConnectorDefinition;
import com.bradato.app.config.Configuration;
import com.bradato.sdk.BradatoException;

public class AddConnector implements ConfigurationCommand {

  private final ConnectorDefinition definition;
  
  /**
   * Constructs a new instance of this command.
   * 
   * @param definition the connector definition to add
   */
  public AddConnector(ConnectorDefinition definition) {
    this.definition = definition;
  }
  
  @Override
  public ConfigurationCommand invert() throws BradatoException {
    return new RemoveConnector(definition);
  }

  @Override
  public void execute(Configuration sourceCfg, Configuration runtimeCfg) throws BradatoException {
    runtimeCfg.addConnector(definition);
  }

  @Override
  public void encodeLocalUris() {
  }

  @Override
  public void localize() {
  }

}
