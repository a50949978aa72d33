package com.bradato.sdk.esb;

import java.util.UUID;

/**
 * A message that carries only properties, e.g. instructions about the message that follows it.
 */
public class PropertiesMessage extends AbstractPlatformMessage {

    private static final long serialVersionUID = -2437447466125658213L;

    public PropertiesMessage() {
    }

    /**
     * The client id is handed on to the base message constructor.
     */
    public PropertiesMessage(UUID clientId) {
        super(clientId);
    }
}
