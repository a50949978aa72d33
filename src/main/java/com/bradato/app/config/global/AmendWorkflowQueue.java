package com.bradato.app.config.global;

import com.bradato.app.config.ComponentDescription;
import com.bradato.platform.MessageContext;
import com.bradato.platform.PlatformComponent;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.esb.PlatformMessage;
import com.bradato.sdk.server.annotation.ConfigurationOption;
import com.bradato.sdk.server.annotation.ConfigurationOptionInfo;

/**
 * Prepends a configured destination to the WorkflowQueue of messages.
 * 
 */
@ComponentDescription(
        groups = "SYSTEM",
        description = "Prepends a configured destination to the WorkflowQueue of messages.")
@ConfigurationOptionInfo(description = "Prepends a configured destination to the WorkflowQueue of messages.", groups = {
    @ConfigurationOptionInfo.Group(path = "Advanced", propertyNames = {"prependUri"})
}
)
public class AmendWorkflowQueue extends PlatformComponent {

    /**
     * The property name for an URI to prepend.
     */
    public static final String PREPEND_PROP = "prependUri";
    // No null check is made; whatever value is set is prepended as it stands.
    private String prependUri;

    /* (non-Javadoc)
     * @see com.bradato.platform.PlatformComponent#handleMessage(com.bradato.platform.MessageContext, com.bradato.sdk.esb.PlatformMessage)
     */
    @Override
    protected PlatformMessage handleMessage(MessageContext context, PlatformMessage msg) throws BradatoException {
        // Passing true asks for the workflow queue to be created if the message has none, so the
        // prepended destination is always recorded.
        msg.getWorkflowQueue(true).prepend(this.prependUri);
        return msg;
    }

    /**
     * Gets the prepend uri.
     *
     * @return The name of the property which holds the uri that is prepended.
     */
    @ConfigurationOption(
            displayName = "Prepend URI",
            description = "The name of the property which holds the uri that is prepended.")
    public String getPrependUri() {
        return this.prependUri;
    }

    /**
     * Sets the prepend uri.
     *
     * @param prependUri the prepend uri
     */
    public void setPrependUri(String prependUri) {
        this.prependUri = prependUri;
    }
}
