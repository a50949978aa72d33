package com.bradato.sysstate;

/**
 * What an instance of a component is doing.
 */
public enum InstanceState {
  /** Waiting for its next message. */
  Inactive,
  /** Working on a message. */
  Processing,
  /** Waiting for the next stage to take a message it sends on. */
  WaitingToSend
}
