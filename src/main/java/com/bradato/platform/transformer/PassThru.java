/*
 * Returns each message it receives as the same object, untouched, so the component adds no
 * transformation of its own.
 */
package com.bradato.platform.transformer;

import com.bradato.app.config.ComponentDescription;
import com.bradato.platform.MessageContext;
import com.bradato.platform.PlatformComponent;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.esb.PlatformMessage;

@ComponentDescription(groups="SYSTEM", description="Passes all message straight through without modification")
public class PassThru extends PlatformComponent {

  @Override
  protected PlatformMessage handleMessage(MessageContext context, PlatformMessage msg) throws BradatoException {
    return msg;
  }

}
