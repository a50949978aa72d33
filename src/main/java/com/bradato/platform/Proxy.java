package com.bradato.platform;

import com.bradato.app.config.ComponentDescription;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.esb.PlatformMessage;
import com.bradato.sdk.server.annotation.ConfigurationOption;
import com.bradato.sdk.server.annotation.ConfigurationOptionInfo;
import com.bradato.util.MessageUtils;

/**
 * A component that passes messages to a different Bradato Endpoint.
 */
@ComponentDescription(groups = {"MULTINODE"}, description = "Proxy messages to another AIE endpoint/instance")
@ConfigurationOptionInfo(groups={@ConfigurationOptionInfo.Group(path="Platform Component",
                                      propertyNames={"endpointUri"})})
public class Proxy extends PlatformComponent {
  // The default is empty, so the endpoint must be configured before any message is proxied.
  private String endpointUri = "";
  /**
   * Sends the message to the configured endpoint.
   */
  @Override
  protected PlatformMessage handleMessage(MessageContext context, PlatformMessage msg) throws BradatoException {
    // Every message is forwarded to the configured endpoint, and the reply takes its place in the
    // pipeline.
    return MessageUtils.send(msg, endpointUri, true);
  }

  /** 
   * @return the endpointUri
   */
  @ConfigurationOption(displayName="Endpoint URI", description="The proxy's destination")
  public String getEndpointUri() {
    return this.endpointUri;
  }

  /** 
   * @param endPointUri the endpointUri to set
   */
  public void setEndpointUri(String endPointUri) {
    // The value is stored exactly as given; nothing here checks it.
    this.endpointUri = endPointUri;
  }

}
