package com.bradato.sdk.server.component;

import com.bradato.sdk.BradatoException;
import com.bradato.sdk.esb.CgiRequest;
import com.bradato.sdk.esb.PlatformMessage;

/**
 * What a stage also implements when it can be called with HTTP parameters: it turns the request
 * into the message it handles. Not a kind of stage itself, so a stage's one Stage interface still
 * chooses how it is hosted.
 */
public interface CgiRequestProcessor {

    /**
     * Builds, from the request's parameters, the message this stage then handles.
     */
    PlatformMessage handleCgiRequest(CgiRequest cgi) throws BradatoException;
}
