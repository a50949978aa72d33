/*
 * Filters messages on their way back from a distributed workflow. startComponent asks the
 * configured scheme for a Joiner, and handleMessage consults it for each message. For a message
 * the Joiner drops, null is returned, and the feedback handler is told only when the Joiner asks
 * for that. Any other message passes through unchanged. The load-balancing and many-to-one schemes
 * return Joiners that never drop.
 */
package com.bradato.app.config.global;

import com.bradato.app.config.ComponentDescription;
import com.bradato.app.config.Configuration;
import com.bradato.app.config.SingleInstance;
import com.bradato.app.config.spring.RuntimeConfigurationAware;
import com.bradato.platform.MessageContext;
import com.bradato.platform.PlatformComponent;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.error.PlatformError;
import com.bradato.sdk.esb.PlatformMessage;
import com.bradato.sdk.server.annotation.ConfigurationOption;
import com.bradato.sdk.server.annotation.ConfigurationOptionInfo;
import com.bradato.sdk.server.component.ingest.ProcessingFeedbackHandler;
import com.bradato.sdk.server.component.ingest.ProvidesProcessingFeedback;

/**
 * An implementation of a fan in component that joins
 * to a destinationWorkflow according to the behavior of a WorkflowDistributionScheme
 * 
 *
 */
@SingleInstance
@ComponentDescription(
        groups = "SYSTEM",
        description = "Component which holds uses the provided distribution scheme to join messages from destinationWorkflow.")
@ConfigurationOptionInfo(
		groups = {
			@ConfigurationOptionInfo.Group(path="Platform Component",
											propertyNames ={"workflow"})
		})
public class Join extends PlatformComponent implements RuntimeConfigurationAware,
        ProvidesProcessingFeedback {

	// Chooses the Joiner; the workflow option names the workflow whose location it is built for.
	private WorkflowDistributionScheme scheme;
	private String workflow;
	// Non-null once startComponent succeeds, because a null Joiner aborts start.
	private Joiner joiner;
	private Configuration cfg = null;
	
	// Must be set before a Joiner requests a drop notification; it is only used on that path.
	private ProcessingFeedbackHandler feedbackHandler;

	/* (non-Javadoc)
     * @see com.bradato.platform.PlatformComponent#handleMessage(com.bradato.platform.MessageContext, com.bradato.sdk.esb.PlatformMessage)
     */
    @Override
	protected PlatformMessage handleMessage(MessageContext context, PlatformMessage msg)
			throws BradatoException {
		
		if (joiner.shouldDrop(msg)) {
			// shouldNotifyOfDrop is asked only for messages that shouldDrop has already marked for
			// dropping.
			if (joiner.shouldNotifyOfDrop(msg)) {
				feedbackHandler.drop(msg);
			}
			return null;
		}
		
		return msg;
		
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
	@ConfigurationOption(displayName="Workflow", description="Destintation Workflow")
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
		// cfg comes from updateRuntimeConfiguration and the scheme from setScheme; both must be
		// set before start.
		WorkflowLocation workflowLocation = cfg.getDefaultedWorkflowLocation(workflow);
		joiner = scheme.createJoiner(workflowLocation);
		if (joiner == null) {
			throw new BradatoException(PlatformError.CODE_ERROR, "scheme.createJoiner(workflowLocation) returned null");
		}
	}

	@Override
	public void updateRuntimeConfiguration(Configuration cfg) {
		this.cfg  = cfg;
	}

	@Override
	public void setProcessingFeedbackHandler(ProcessingFeedbackHandler feedbackHandler) {
		 this.feedbackHandler = feedbackHandler; 
		
	}
	
}
