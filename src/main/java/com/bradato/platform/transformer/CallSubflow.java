/*
 * Sends a message into the subflow named by the subflow property. The component is first recorded
 * in the message history. A synchronous context then sends the message to the subflow's queue and
 * carries on with the reply. Otherwise the workflow queue is rewritten so that the subflow runs
 * next, followed by the default endpoint. In both cases a metadata flag is set before returning,
 * as the comment there says.
 */
package com.bradato.platform.transformer;

import com.bradato.app.config.ComponentDescription;
import com.bradato.mule.MuleDynamicModifier;
import com.bradato.platform.EsbMessageUtils;
import com.bradato.platform.MessageContext;
import com.bradato.platform.PlatformComponent;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.esb.PlatformMessage;
import com.bradato.sdk.server.annotation.ConfigurationOption;
import com.bradato.sdk.server.annotation.ConfigurationOptionInfo;
import com.bradato.service.Platform;

@ComponentDescription(
  groups = "SYSTEM", 
  description = "Sends messages through subflows"
)
@ConfigurationOptionInfo(groups = {
  @com.bradato.sdk.server.annotation.ConfigurationOptionInfo.Group(path = "Platform Component", propertyNames = {"subflow"})
})

public class CallSubflow extends PlatformComponent implements Transformer {
  
  //
  // Required properties
  //
  private String subflow = null;


  @Override
  protected PlatformMessage handleMessage(MessageContext context,
                                                   PlatformMessage msg) throws BradatoException {
    
    // Record this component in the message history here.
    EsbMessageUtils.updateMessageHistory
        (msg,
         Platform.instance.getNodeName(),
         getQualifiedComponentName(),
         -1L);
   
    if (context.isSynchronous()) {
      // The returned message replaces the input, so what the subflow sends back is what this
      // method returns.
      msg = context.sendMessage(msg, MuleDynamicModifier.queueURI(this.subflow, this.subflow));
    } else {
      String next = getDefaultEndpoint();
      // Prepending happens in reverse order: with queue [A], default endpoint D and subflow S, the
      // queue becomes [D, A] and then [S, D, A]. A null default endpoint is skipped, giving [S,
      // A].
      if (next != null) msg.getWorkflowQueue(true).prepend(next);
      msg.getWorkflowQueue(true).setRouteImmediately(true);
      msg.getWorkflowQueue(true).prepend(this.subflow);
    }
    // Mark the adapter history as already added so it is not recorded again
    msg.getMetadata().put("bradato.lifecycle.adapter.history.already.added", "");
    return msg;
  }

  // //////////////////////////////////////////////////////////////////////
  // Getters and setters
  // //////////////////////////////////////////////////////////////////////

  @ConfigurationOption (displayName="Subflow")
  public String getSubflow() {
    return subflow;
  }

  
  public void setSubflow(String subflowName) {
    this.subflow = subflowName; 
  }
  
  @Override
  public String toString() {
    return "[subflow: " + this.subflow + "]";
  }
}
