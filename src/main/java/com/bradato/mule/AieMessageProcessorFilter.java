package com.bradato.mule;

import com.bradato.sdk.BradatoException;
import com.bradato.sdk.esb.PlatformMessage;

/**
 * A link in the chain of filters a workflow stage runs each incoming message through before its
 * component gets it. A filter may pass the message on, change it or hold it back (for instance
 * to keep it until other messages arrive).
 */
public interface AieMessageProcessorFilter {

  /**
   * @return the message the component is to handle, or null if the filter keeps it
   */
  PlatformMessage filter(PlatformMessage msg) throws BradatoException;

  /** @return the next filter of the chain, or null */
  AieMessageProcessorFilter getNext();
}
