/*
 * Sets the contract for wrappers that adapt SDK stages to platform components: accept and expose a
 * stage, and turn CGI requests into platform messages. Extending the startup interfaces makes the
 * startup callbacks reach every wrapper.
 */
package com.bradato.app.config.feature.serversdk;

import com.bradato.app.config.spring.AieStartedBean;
import com.bradato.platform.PlatformComponent;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.esb.CgiRequest;
import com.bradato.sdk.esb.PlatformMessage;
import com.bradato.sdk.server.annotation.ConfigurationOption;
import com.bradato.sdk.server.component.Stage;

public interface StageWrapper<T extends Stage> extends AieStartedBean, PlatformComponent.AllStarted {

  public void setStage(T stage);

  /**
   * The getter is hidden from configuration options.
   */
  @ConfigurationOption(hidden = true)
  public T getStage();

  public PlatformMessage convertCgiRequest(CgiRequest cgi) throws BradatoException;

}
