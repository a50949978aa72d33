package com.bradato.sdk.ingest;

import com.bradato.sdk.esb.AbstractPlatformMessage;

import java.util.UUID;

/**
 * Base of the messages that the ingest workflows carry to the index: documents, bulk updates and
 * the index's commands (commit, optimize, backup).
 */
public abstract class IndexMessage extends AbstractPlatformMessage {

    private static final long serialVersionUID = -4529848640929633113L;

    protected IndexMessage() {
    }

    protected IndexMessage(UUID clientId) {
        super(clientId);
    }

    @Override
    public IndexMessage clone() {
        // Narrows the type for subclasses; each copies its own mutable fields after calling this.
        return (IndexMessage) super.clone();
    }
}
