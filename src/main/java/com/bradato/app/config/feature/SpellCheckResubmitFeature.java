/*
 * Builds a spell-check resubmit cycle for one index from two response workflows. In the first, a
 * splitter routes "resubmit" to the loop workflow. The loop workflow runs the spell-check
 * workflow, the index's first query dispatcher workflow and then the first workflow again. That
 * first workflow is then inserted as a subflow at the configured location. setRealizedDependencies
 * must run before modify, because modify reads the index feature it stores and validate fails when
 * none was found.
 */
package com.bradato.app.config.feature;

import com.bradato.admin.api.model.config.StageType;
import com.bradato.app.config.Component;
import com.bradato.app.config.Configuration;
import com.bradato.app.config.ConfigurationReference;
import com.bradato.app.config.ConfigurationUtils;
import com.bradato.app.config.Workflow;
import com.bradato.app.config.feature.postprocessor.OptimizeLocalSubflows;
import com.bradato.app.config.global.Node;
import com.bradato.app.config.global.Topology;
import com.bradato.app.config.global.WorkflowLocation;
import com.bradato.configuration.features.core.SpellCheckResubmit;
import com.bradato.platform.engine.config.IndexFeature;
import com.bradato.platform.transformer.WorkflowQueueMap;
import com.bradato.platform.transformer.response.ResubmitSpellingSuggestions;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.error.ConfigurationError;
import com.bradato.sdk.esb.WorkflowQueue;
import com.bradato.sdk.property.WorkflowMapProperty;
import com.bradato.util.BradatoLogger;

import java.util.List;

/**
 * Adds the resubmit transformer and the associated sub-workflows.
 *
 */
@FeatureManagedComponents({ResubmitSpellingSuggestions.class})
public class SpellCheckResubmitFeature implements ConfigurationModifier<SpellCheckResubmit>, DependentModifier<SpellCheckResubmit> {
	private static final BradatoLogger log = BradatoLogger.getLogger(SpellCheckResubmitFeature.class);
	// Set by setRealizedDependencies and stays null until a realized IndexFeature whose name
	// equals the model's index is seen.
	private IndexFeature indexFeature;

	@Override
	public boolean isSingleton() {
		return false;
	}

	@Override
	public void modify(SpellCheckResubmit model, Configuration cfg, Node currentNode) throws BradatoException {
		// convert the "where" into an InsertionInfo.
		ComponentInsertionInfo insertionInfo = FeatureUtils.convert(model.getWhere(), null, ComponentInsertionInfo.Position.last, "search", null);
		// Validation happens before any workflow is added, so a missing index feature leaves the
		// configuration unchanged.
		validate(model, insertionInfo, cfg, currentNode);

		final Topology topo = cfg.getTopology();
		// Both new workflows get this location's scheme and node set, so they are placed where the
		// insertion workflow runs.
		final WorkflowLocation wfloc = cfg.getDefaultedWorkflowLocation(insertionInfo.getWorkflow());

		// Create a resubmit loop. If the number of results is below the threshold,
		// the query should be resubmitted, with this transformer containing the
		// results to use if the number of results is still below the threshold.
		String resubmitLoopWfName = indexFeature.getName() + "-spellcheck-resubmit-loop";
		// For an index named main this yields main-spellcheck-resubmit here and
		// main-spellcheck-resubmit-loop above.
		String resubmitWfName = indexFeature.getName() + "-spellcheck-resubmit";
		Workflow resubmitWf = cfg.addWorkflow(resubmitWfName);
		resubmitWf.setWorkflowUse(Workflow.WorkflowUse.RESPONSE);
		resubmitWf.setDescription("Resubmits results if too few were found after adding spelling suggestions");
		Component resubmitComp = ConfigurationUtils.addSplitter(cfg, resubmitWf, resubmitWfName, ResubmitSpellingSuggestions.class);
		WorkflowQueueMap wfmap = new WorkflowQueueMap();
		// The "resubmit" key sends queries into the loop workflow, whose last stage calls this
		// workflow again, closing the cycle.
		wfmap.put("resubmit", new WorkflowQueue(new String[] { resubmitLoopWfName }));
		resubmitComp.addProperty(new WorkflowMapProperty("workflowMap", wfmap));
		topo.addWorkflowLocation(new WorkflowLocation(resubmitWf.getName(), wfloc.getSchemeName(), wfloc.getNodeSet()));

		Workflow resubmitLoopWf = cfg.addWorkflow(resubmitLoopWfName);
		topo.addWorkflowLocation(new WorkflowLocation(resubmitLoopWf.getName(), wfloc.getSchemeName(), wfloc.getNodeSet()));
		resubmitLoopWf.setWorkflowUse(Workflow.WorkflowUse.RESPONSE);
		resubmitLoopWf.setDescription("Handles resubmission of spell corrected queries");
		resubmitLoopWf.add(model.getSpellCheckWorkflow(), StageType.SUBFLOW);
		// Only the first query dispatcher's workflow is used for the resubmitted query.
		resubmitLoopWf.add(indexFeature.getQueryDispatchers().get(0).getWorkflow(), StageType.SUBFLOW);
		resubmitLoopWf.add(resubmitWf.getName(), StageType.SUBFLOW);

		// add the resubmission logic at the configured insertion point.
		AbstractWorkflowModifyingFeature.insertComponent(cfg, insertionInfo, new ConfigurationReference(resubmitWf.getName(), StageType.SUBFLOW), log);

	}

	/**
	 * Ensures that the configuration is valid.
	 * @param model The model being modified.
	 * @param insertionInfo The insertion information.
	 * @param cfg The configuration.
	 * @param currentNode The current node.
	 * @throws BradatoException on errors.
	 */
	private void validate(SpellCheckResubmit model, ComponentInsertionInfo insertionInfo, Configuration cfg, Node currentNode) throws BradatoException {
		if(indexFeature == null) {
			throw new BradatoException(ConfigurationError.INVALID_PROPERTY_VALUE, "Index feature %s not found in configuration", model.getIndex());
		}

		FeatureUtils.validate(cfg, insertionInfo, "resubmit insertion");
	}

	@Override
	public void setRealizedDependencies(SpellCheckResubmit model, List<ConfigurationModifier<?>> realizedDeps) {
		for(ConfigurationModifier<?> cm : realizedDeps) {
			// If several realized IndexFeatures share the model's index name, the last one in the
			// list is kept.
			if(cm instanceof IndexFeature && model.getIndex().equals(((IndexFeature)cm).getName())) {
				this.indexFeature = (IndexFeature)cm;
			}
		}
	}

	@Override
	public List<Class<? extends ConfigurationModifier<?>>> getDependencies() {
		return FeatureUtils.getDependencyList(OptimizeLocalSubflows.class, IndexFeature.class);
	}

}
