/*
 * Ends branches opened by a router: a message whose "join.component" property equals this
 * component's expectedJoiner is consumed, and any other message passes through unchanged. Matching
 * NullMessages are simply discarded, while other matching messages are also reported as dropped to
 * the processing result. All of this happens in dispatchMessageForHandling; handleWorkflowMessage
 * just returns null.
 */
package com.bradato.platform.transformer.ingest.routing;

import com.bradato.app.config.ComponentDescription;
import com.bradato.platform.MessageContext;
import com.bradato.platform.messages.NullMessage;
import com.bradato.platform.transformer.Transformer;
import com.bradato.platform.transformer.ingest.IngestWorkflowComponent;
import com.bradato.platform.util.PlatformContext;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.esb.MessageList;
import com.bradato.sdk.esb.PlatformMessage;
import com.bradato.sdk.ingest.IndexMessage;
import com.bradato.sdk.server.annotation.ConfigurationOption;
import com.bradato.sdk.server.annotation.ConfigurationOptionInfo;

/**
 * This joiner exists to terminate doclists and clean up null messages that are
 * routed by a {@link SplitDocumentList} or {@link RouteDocumentByMessageProperty}
 * 
 * If the "join.component" property of a message equals the
 * expectedJoiner property, the message will be quietly dropped.
 *
 */

@ComponentDescription(groups={"ROUTER", "SYSTEM"},
        description = "Join branches from a splitter.")
@ConfigurationOptionInfo(
        groups={@ConfigurationOptionInfo.Group(path="Platform Component", propertyNames={"expectedJoiner"})})
public class JoinBranches extends IngestWorkflowComponent implements Transformer {
    // Must equal the paired router's expectedJoiner for its tagged messages to be dropped; while
    // null, no message matches and all pass through.
    private String expectedJoiner = null;

    @Override
    protected MessageList handleWorkflowMessage(MessageContext context, IndexMessage msg) throws BradatoException {
        return null; // Not used
    }
    
    @ConfigurationOption(displayName="Expected Joiner", description="The expected joiner here should line up " +
    		"with the expectedJoiner in the corresponding AbstractDocumentRouter.")
    public String getExpectedJoiner() {
        return expectedJoiner;
    }

    public void setExpectedJoiner(String expectedJoiner) {
        this.expectedJoiner = expectedJoiner;
    }

    @Override
    protected PlatformMessage dispatchMessageForHandling(MessageContext context, PlatformMessage msg) throws BradatoException {
        if (messageLog.isTraceEnabled()) {
            messageLog.trace("handling msg [id:%s type:%s client:%s]", msg.getMessageId(), msg.getClass().getName(), msg.getClientId());
        }
        // A copy tagged "j1" reaching a joiner set to "j1" returns null; one tagged "j2" or
        // untagged is returned as is.
        final String joinTarget = (String) msg.getProperty("join.component");
        if (joinTarget != null && joinTarget.equals(expectedJoiner)) {
            log.trace( "dropping broadcast id:%s type:%s", msg.getMessageId(), msg.getClass().getSimpleName());
            // NullMessages exist only to mark branches complete, so they are discarded without
            // being reported.
            if (msg instanceof NullMessage) {
                return null;
            }
            PlatformContext.get().getProcessingResult().drop(msg);
            return null;
         }
        
        return msg;
    }

}
