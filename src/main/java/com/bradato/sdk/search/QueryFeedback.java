package com.bradato.sdk.search;

import java.io.Serializable;

/**
 * A note a component attaches to a query response: who wrote it, what kind it is (such as
 * "engine.warning") and the message.
 */
public class QueryFeedback implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * All fields are final and set only by the constructor, so a note never changes once built.
     */
    private final String componentName;
    private final String messageName;
    private final String message;

    public QueryFeedback(String componentName, String messageName, String message) {
        this.componentName = componentName;
        this.messageName = messageName;
        this.message = message;
    }

    public String getComponentName() {
        return componentName;
    }

    public String getMessageName() {
        return messageName;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        // For example "engine engine.warning: timeout"; null parts print as "null".
        return componentName + " " + messageName + ": " + message;
    }
}
