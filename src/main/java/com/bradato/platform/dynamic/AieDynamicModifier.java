package com.bradato.platform.dynamic;

import com.bradato.sdk.BradatoException;

/**
 * Utility for controller to make dynamic changes to a topology.
 */
public interface AieDynamicModifier {
  /**
   * Starts a new set of configuration changes.
   * 
   * @throws BradatoException for any unexpected error.
   */
  void beginModification() throws BradatoException;
  
  /**
   * Submits the collected changes and waits for them to complete.
   * 
   * @throws BradatoException for any unexpected error.
   */
  void endModification() throws BradatoException;
  
  /**
   * Adds a new command to the list to execute on next <code>endModification</code>
   * @param command the command to add
   * @throws BradatoException for any unexpected error.
   */
  void addCommand(ConfigurationCommand command) throws BradatoException;
}
