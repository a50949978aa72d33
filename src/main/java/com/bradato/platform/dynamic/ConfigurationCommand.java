package com.bradato.platform.dynamic;

import com.bradato.app.config.Configuration;
import com.bradato.sdk.BradatoException;
import com.bradato.util.serialization.UseDefaultConverter;

import java.io.Serializable;

/**
 * A configuration change command.
 */
public interface ConfigurationCommand extends UseDefaultConverter, Serializable {
  /**
   * Provides the opposite operation.  That is, if this command was to remove a component,
   * a command to add that component should be returned.
   * 
   * @return a config command to perform the inverse of this command
   * @throws BradatoException if the inverse command cannot be created
   */
  ConfigurationCommand invert() throws BradatoException;
  
  /**
   * Executes the configuration change.  This generally happens in two steps:
   * 1. Changes to the configuration are made
   * 2. The runtime state is brought into compliance with the configuration.
   * 
   * @param sourceCfg the source configuration (generally the composite master configuration)
   * @param runtimeCfg the runtime configuration (generally the runtime configuration)
   * @throws BradatoException if something goes wrong
   */
  void execute(Configuration sourceCfg, Configuration runtimeCfg) throws BradatoException;

  /**
   * Convert the fully qualified uris to host-independent uris.  This is done so
   * that configuration is understood on all hosts in the cluster where the uris may
   * be different.
   */
  void encodeLocalUris();
  
  
  /**
   * Convert host-independent uris to fully qualified uris for use on a specific host.
   */
  void localize();
}
