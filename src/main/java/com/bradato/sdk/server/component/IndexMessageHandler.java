package com.bradato.sdk.server.component;

import com.bradato.sdk.BradatoException;
import com.bradato.sdk.ingest.IndexMessage;

/**
 * A document stage that also sees the index messages other than documents (commits, optimizes,
 * bulk updates, ...) before they are sent on.
 */
public interface IndexMessageHandler extends Stage {

    /**
     * Called for each index message that is not a document, before it is sent on.
     */
    void handleIndexMessage(IndexMessage msg) throws BradatoException;
}
