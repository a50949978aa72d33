package com.bradato.sdk.server.component;

import com.bradato.sdk.BradatoException;
import com.bradato.sdk.esb.CgiRequest;
import com.bradato.sdk.esb.PlatformMessage;

/**
 * A stage that can be called with HTTP parameters: it turns the request into the message it
 * handles.
 */
public interface CgiRequestProcessor extends Stage {

    PlatformMessage handleCgiRequest(CgiRequest cgi) throws BradatoException;
}
