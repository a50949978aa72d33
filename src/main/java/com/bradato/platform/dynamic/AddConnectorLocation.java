package com.bradato.platform.dynamic;

import com.bradato.app.config.Configuration;
import com.bradato.app.config.global.ConnectorLocation;
import com.bradato.sdk.BradatoException;

/**
 * A configuration change command that adds a {@link ConnectorLocation} to the topology.
 */
public class AddConnectorLocation implements ConfigurationCommand {

  private final ConnectorLocation location;
  
  /**
   * Creates the command
   * @param definition the connector location to add
   */
  public AddConnectorLocation(ConnectorLocation definition) {
    // The location is kept as given and used both to add it and, when inverted, to remove it.
    this.location = definition;
  }
  
  /**
   * Return a command removing the connector location.
   */
  @Override
  public ConfigurationCommand invert() throws BradatoException {
    // Rollback builds the removal from the same location instance.
    return new RemoveConnectorLocation(location);
  }

  @Override
  public void execute(Configuration sourceCfg, Configuration runtimeCfg) throws BradatoException {
    // The location goes into the runtime topology only.
    runtimeCfg.getTopology().addConnectorLocation(location);
  }

  /**
   * A connector location carries no input URIs to translate, so this and localize do nothing.
   */
  @Override
  public void encodeLocalUris() {
  }

  @Override
  public void localize() {
  }


}
