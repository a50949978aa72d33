package com.bradato.platform;

import com.bradato.client.ContentFeeder;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.esb.PlatformMessage;

/**
 * A ContentFeeder that marks every message so the audit log skips it, and that never waits for
 * completion.
 */
public class AuditlessContentFeeder extends ContentFeeder {

  /**
   * Modifies the message to tell the audit log to ignore it.
   */
  @Override
  protected void sendMessageInternal(PlatformMessage msg) throws BradatoException {
    // The property is set before delegating, so every message sent through this feeder carries it.
    msg.setProperty("disableAudit", "disableAudit");
    super.sendMessageInternal(msg);
  }

  /**
   * Does not wait; always reports completion.
   */
  @Override
  public boolean waitForCompletion(long timeout) throws BradatoException {
    // Returns at once whatever the timeout is, so callers get no guarantee that content has been
    // processed.
    return true;
  }

}
