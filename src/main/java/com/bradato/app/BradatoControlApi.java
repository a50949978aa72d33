package com.bradato.app;

import com.bradato.admin.api.model.config.ConfigurationManager;
import com.bradato.sdk.BradatoException;

import org.apache.commons.cli.Options;

/**
 * Interface with methods used by main() to execute various Bradato operations. Different implementations can allow
 * running these operations on the local node or connecting to a remote server.
 */
public interface BradatoControlApi {

  /**
   * An enum for available operations.
   */
  public enum ControlApiCommand {
    /**
     * Constant names are lowercase, so name() and valueOf() use exactly these spellings.
     */
    start,
    stop,
    stopImmediately,
    loadCfgOnly
  }

  /**
   * Create the configuration manager to be used by the current application.
   * 
   * @param starting True if starting, false if shutting down. Some ConfigurationManagers may behave differently
   *        depending on how they are being used.
   * @return The ConfigurationManager.
   * @throws BradatoException If there is an error creating the ConfigurationManager.
   */
  public ConfigurationManager createConfigurationManager(boolean starting) throws BradatoException;

  /**
   * Add additional command line arguments specific to the implementation that should appear in the help output.
   * 
   * @param options The main options to augment.
   */
  public void addArguments(Options options);

  /**
   * Get the base port used by the local install.
   * 
   * @return The base port.
   * @throws BradatoException If there is an error getting the base port.
   */
  public int getLocalBasePort() throws BradatoException;

}
