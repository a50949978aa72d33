package com.bradato.platform.service;

import com.bradato.app.config.ComponentDescription;
import com.bradato.app.config.Configuration;
import com.bradato.app.config.MessageForwarder;
import com.bradato.app.config.ProcessesMessageLists;
import com.bradato.app.config.SingleInstancePerNode;
import com.bradato.app.config.spring.RuntimeConfigurationAware;
import com.bradato.platform.MessageContext;
import com.bradato.platform.PlatformComponent;
import com.bradato.platform.transport.NodeTransport;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.error.KernelError;
import com.bradato.sdk.esb.MessageList;
import com.bradato.sdk.esb.PlatformMessage;
import com.bradato.sdk.esb.PropertiesMessage;
import com.bradato.sdk.server.component.PlatformService;
import com.bradato.util.MessageUtils;
import com.bradato.util.StringUtils;

/**
 * The MessageForwardingService allows one to send a message to a component outside of a workflow.
 * The message sent must be a MessageList with two PlatformMessages, the first of which is a
 * PropertiesMessage containing information about the second.
 */
@SingleInstancePerNode
@MessageForwarder
@ProcessesMessageLists
@ComponentDescription(groups = "CLIENT-ENDPOINT", description = "Endpoint for external clients to send arbitrary messages to AIE components")
public class MessageForwardingService extends PlatformComponent implements PlatformService, RuntimeConfigurationAware {

    /** The runtime configuration. */
    private Configuration runtimeCfg;
    
    /** Forward a message from this service to another service.
     * <pre>
     *     Message sent to this component's URI:
     *         - PropertiesMessage
     *          - componentName = name or URI of the target component
     *          - synchronous = whether to wait for the reply
     *         - forwardedMessage = <message to pass onto component>
     *     If the "synchronous" property isn't set to true, the message is dispatched and null is returned.
     *     If the "synchronous" property is set to true, the message is sent synchronously
     *      and the reply is returned as the return value of this method.
     * </pre>
     */
    protected PlatformMessage handleMessage(MessageContext context, PlatformMessage msg) throws BradatoException {
        // Each malformed input is logged and dropped with null, not thrown. Only an attempt to
        // send to this component itself raises an exception.
        if (!(msg instanceof MessageList)) {
            log.error(KernelError.UNDELIVERED_MESSAGE, "The message service cannot handle messages of type %s", msg.getClass().getCanonicalName());
            return null;
        }
        MessageList msgList = (MessageList)msg;
        if (msgList.size() != 2) {
            log.error(KernelError.UNDELIVERED_MESSAGE, "The message service expects a message list of size 2, this message list is size %s", msgList.size());
            return null;
        }
        if (!(msgList.get(0) instanceof PropertiesMessage)) {
            log.error(KernelError.UNDELIVERED_MESSAGE, "The message service expects the first message to be a PropertiesMessage; it got a %s", msgList.get(0).getClass().getCanonicalName());
            return null;
        }
        PropertiesMessage propertiesMessage = (PropertiesMessage)msgList.get(0);
        String componentName = propertiesMessage.getProperty("componentName", null);
        // The cast throws ClassCastException if "synchronous" is set to a non-Boolean value.
        boolean isSynchronous = propertiesMessage.getProperty("synchronous",false);
        
        if (StringUtils.isBlank(componentName)) {
            log.error(KernelError.UNDELIVERED_MESSAGE, "Component name was not set");
            return null;
        }
        // The target is normalized to a queue URI, so it can be compared with this component's own
        // input URIs.
        componentName = MessageUtils.getQueueURI(componentName, null);
        // prevent loops
        for (String uri: runtimeCfg.getComponentPalette().getTemplate(getComponentName()).getInputUris()) {
            if (componentName.equals(MessageUtils.getQueueURI(uri, null))) {
                throw new BradatoException(KernelError.UNDELIVERED_MESSAGE, "Cannot send message to self!");
            } else if (componentName.equals(uri)) {
                throw new BradatoException(KernelError.UNDELIVERED_MESSAGE, "Cannot send message to self!");
            }
        }
        // The node transport conversion is applied only after the self-check, so the check
        // compares the URIs before that conversion.
        componentName = NodeTransport.convertToNodeTransport(componentName);
        
        
        if (isSynchronous) {
            // Only the second list element is sent. The PropertiesMessage serves only for routing.
            return MessageUtils.send(msgList.get(1), componentName, true);
        } else {
            MessageUtils.dispatch(msgList.get(1), componentName);
            return null;
        }
    }

    @Override
    public void updateRuntimeConfiguration(Configuration cfg) {
        this.runtimeCfg = cfg;
    }
}
