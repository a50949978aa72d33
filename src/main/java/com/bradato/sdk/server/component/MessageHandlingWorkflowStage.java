package com.bradato.sdk.server.component;

import com.bradato.sdk.BradatoException;
import com.bradato.sdk.esb.PlatformMessage;

/**
 * A stage that handles every message it receives.
 */
public interface MessageHandlingWorkflowStage extends Stage {

    /**
     * @return the message to send on (possibly a message list), or null to send nothing
     */
    PlatformMessage processMessage(PlatformMessage msg) throws BradatoException;
}
