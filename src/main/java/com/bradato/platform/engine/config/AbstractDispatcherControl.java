/*
 * Holds what every dispatcher specification shares (its index, its model and the workflow it
 * joins) and inserts a subclass's component into that workflow. The workflow name is fixed in the
 * constructor. The model's own workflow is used when set, and the subclass's default otherwise.
 * Subclasses supply the component name, which builds both the external URI and the reference they
 * hand to addToWorkflow.
 */
package com.bradato.platform.engine.config;

import com.bradato.app.config.Configuration;
import com.bradato.app.config.ConfigurationReference;
import com.bradato.app.config.Workflow;
import com.bradato.app.config.feature.ComponentInsertionInfo;
import com.bradato.configuration.features.core.DispatcherModel;
import com.bradato.configuration.features.core.Index;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.error.ConfigurationError;

/**
 * A helper class for building dispatcher specifications.
 */

public abstract class AbstractDispatcherControl {
	
	protected final Index index;
	protected final DispatcherModel model;
	protected final String workflow;
	/** The dispatcher's position among the index's dispatchers of its kind; past the first it names its own component. */
	protected int id;
	
	public AbstractDispatcherControl(Index index, DispatcherModel model, String defaultWorkflow) {
		this.model = model;
		this.index = index;
		// A workflow set on the model wins; for example, a content dispatcher model with no
		// workflow resolves to "indexer".
		this.workflow = model.isSetWorkflow() ? model.getWorkflow() : defaultWorkflow;
	}
	
	public abstract String getComponentName();

	public final String getExternalUri() {
		return "node://" + workflow + "." + getComponentName();
	}
	
	public String getWorkflow() {
		return workflow;
	}
	
	protected void addToWorkflow(Configuration cfg, ConfigurationReference ref) throws BradatoException {
		// An unset position means last; a position string that names no Position constant makes
		// valueOf throw IllegalArgumentException before the workflow is looked up.
		ComponentInsertionInfo.Position position = model.isSetPosition() ? ComponentInsertionInfo.Position.valueOf(model.getPosition()) : ComponentInsertionInfo.Position.last;
		Workflow wf = cfg.getWorkflow(workflow);
		// The workflow must already exist in the configuration; the dispatcher cannot create it.
		if(wf == null) {
			throw new BradatoException(
					ConfigurationError.WORKFLOW_DOES_NOT_EXIST,
					"Workflow '%s' not in configuration",
					workflow);
		}
		
		switch(position) {
			case first:
				wf.insertFirst(ref);
				break;
			case last:
				wf.insertLast(ref);
				break;
			// Any other Position constant is rejected, because only the two ends of a workflow are
			// supported here.
			default:
				throw new BradatoException(
						ConfigurationError.INVALID_CONFIGURATION,
						"Only first and last are valid positions for dispatcher specifications");
		}
	}
}
