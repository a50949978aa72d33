/*
 * Fans a message out to destinations chosen by a pluggable distribution scheme. setScheme,
 * setWorkflow, updateRuntimeConfiguration and updateMessagingLifecycleState supply state, and
 * startComponent then asks the scheme for a Distributor for the workflow's location. handleMessage
 * routes each message through that Distributor and sends or dispatches every resulting copy. On a
 * transport failure it asks the Distributor for a fallback endpoint.
 */
package com.bradato.app.config.global;

import com.bradato.app.config.ComponentDescription;
import com.bradato.app.config.Configuration;
import com.bradato.app.config.spring.MessageLifecycleStateAware;
import com.bradato.app.config.spring.RuntimeConfigurationAware;
import com.bradato.platform.EsbMessageUtils;
import com.bradato.platform.MessageContext;
import com.bradato.platform.PlatformComponent;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.TransportException;
import com.bradato.sdk.error.KernelError;
import com.bradato.sdk.error.PlatformError;
import com.bradato.sdk.esb.MessageList;
import com.bradato.sdk.esb.PlatformMessage;
import com.bradato.sdk.server.annotation.ConfigurationOption;
import com.bradato.sdk.server.annotation.ConfigurationOptionInfo;
import com.bradato.sdk.server.component.configuration.annotation.SingleInstancePerNamedComponent;
import com.bradato.service.Platform;
import com.bradato.util.MessageLifecycleState;
import com.bradato.util.MessageUtils;

import java.util.Map;

/**
 * An implementation of a fan out component that distributes messages
 * to a destinationWorkflow according to the behavior of a WorkflowDistributionScheme
 * 
 *
 */
@SingleInstancePerNamedComponent
@ComponentDescription(
        groups = "SYSTEM",
        description = "Component which holds uses the provided distribution scheme to route messages to the destinationWorkflow.")
@ConfigurationOptionInfo(description = "Component which holds uses the provided distribution scheme to route messages to the destinationWorkflow.", 
groups = {
	    @ConfigurationOptionInfo.Group(path = "Platform Component", propertyNames = {
	        "workflow"
	    })
    }
	
)
public class Distribute extends PlatformComponent implements RuntimeConfigurationAware, MessageLifecycleStateAware {
    

	/**
	 * The Constant PROP_WORKFLOW.
	 */
	public static final String PROP_WORKFLOW = "workflow";
	private WorkflowDistributionScheme scheme;
	private String workflow;
	// Built once in startComponent and never null afterwards, because a null result aborts start.
	private Distributor distributor;
	private Configuration cfg = null;
	// Volatile because the lifecycle state is replaced from outside while message threads read it
	// in the retry loop.
	private volatile MessageLifecycleState msgLifecycle = null;

	/* (non-Javadoc)
     * @see com.bradato.platform.PlatformComponent#handleMessage(com.bradato.platform.MessageContext, com.bradato.sdk.esb.PlatformMessage)
     */
    @Override
	protected PlatformMessage handleMessage(MessageContext context, PlatformMessage msg) throws BradatoException {
    	
    	// Only synchronous calls collect replies; for asynchronous calls ml stays null, so
    	// handleMessage returns null.
    	MessageList ml = null;
    	if (context.isSynchronous()) {
    		ml = new MessageList(msg.getClientId());
    		ml.getMetadata().put("bradato.lifecycle.adapter.history.already.added", "");
    	}
    	
		Map<String,PlatformMessage> routeMap = distributor.route(msg);
		// Entries are handled one at a time; an exception for one entry skips the rest, while
		// entries already sent stay sent.
		for (Map.Entry<String, PlatformMessage> me : routeMap.entrySet()) {
			// This runs on the incoming message, not the routed copy, once per route entry, so a
			// two-entry route calls it twice on the same message.
			EsbMessageUtils.updateMessageHistory(msg, Platform.instance.getNodeName(), getQualifiedComponentName(), -1);
			String endpoint = me.getKey();
			// Counts failures for this entry only: the first failure calls reroute with 1, the
			// second with 2.
			int numFails = 0;
			
			// A send is retried until it succeeds, a reroute yields null, the thread is
			// interrupted or a safe shutdown starts; in the last two cases the route is given up
			// and an exception is thrown. msgLifecycle must be set before messages arrive.
			boolean delivered = false;
			while(!Thread.currentThread().isInterrupted() && !msgLifecycle.isInSafeShutdown()) {
				try {
					if (context.isSynchronous()) {					
						ml.add(MessageUtils.send(me.getValue(), endpoint));
					} else {					
						MessageUtils.dispatch(me.getValue(), endpoint);
					}
					delivered = true;
					break;
				} catch (TransportException te) {
					// With the load-balancing scheme reroute returns null, so the first
					// TransportException is rethrown; the many-to-one scheme throws a runtime
					// exception instead.
					String newEndpoint = distributor.reroute(++numFails, me.getValue());
					if (newEndpoint == null) {
						throw te;
					}					
					log.warn(KernelError.UNDELIVERED_MESSAGE, te, "Failed to send msgId: %s to %s, retrying at %s", me.getValue().getMessageId(), endpoint, newEndpoint);
					// The next attempt starts immediately at the new endpoint; the loop has no
					// delay between attempts.
					endpoint = newEndpoint;
				}
			}
			// Reached only when the loop exited because of an interrupt or safe shutdown; the
			// interrupt flag is left set, since isInterrupted does not clear it.
			if (!delivered) {
				throw new BradatoException(KernelError.UNDELIVERED_MESSAGE, "Message %s not sent to %s: thread interrupted or safe shutdown in progress", me.getValue().getMessageId(), endpoint);
			}
		}
		
		return ml;
		
	}
    
    /**
     * @return the scheme
     */
    public WorkflowDistributionScheme getScheme() {
        return this.scheme;
    }

    /**
     * @param scheme the scheme to set
     */
    public void setScheme(WorkflowDistributionScheme scheme) {
        this.scheme = scheme;
    }


	/**
	 * Gets the workflow.
	 *
	 * @return the workflow
	 */
	@ConfigurationOption(displayName="Workflow", description="Destination Workflow")
	public String getWorkflow() {
		return workflow;
	}

	/**
	 * Sets the workflow.
	 *
	 * @param workflow the new workflow
	 */
	public void setWorkflow(String workflow) {
		this.workflow = workflow;
	}

	@Override
	protected void startComponent() throws BradatoException {
		// Requires updateRuntimeConfiguration and setScheme to have been called before start.
		WorkflowLocation workflowLocation = cfg.getDefaultedWorkflowLocation(workflow);
		// create the imp of Distributer
		distributor = scheme.createDistributor(workflowLocation);
		if (distributor == null) {
			throw new BradatoException(PlatformError.CODE_ERROR, "scheme.createDistributor(workflowLocation) returned null");
		}
	}

	@Override
	public void updateRuntimeConfiguration(Configuration cfg) {
		this.cfg = cfg;		
	}
	
	

	@Override
	public void updateMessagingLifecycleState(MessageLifecycleState msgLifecycle) {
		this.msgLifecycle = msgLifecycle;
	}
}
