/*
 * Pass-through component that logs every message it handles at info level and returns it
 * unchanged.
 */
package com.bradato.platform;

import com.bradato.app.config.ComponentDescription;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.esb.PlatformMessage;

@ComponentDescription(groups={"SYSTEM"}, description="Log all messages")
public class Log extends PlatformComponent {

  // Returning the same message keeps the workflow's data flow unaltered.
  @Override
  protected PlatformMessage handleMessage(MessageContext context, PlatformMessage msg) throws BradatoException {
    log.info("Saw: %s", msg.toMessageString());
    return msg;
  }

}
