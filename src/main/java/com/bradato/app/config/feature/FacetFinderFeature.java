/*
 * Adds a facet finder for one index to the query workflow. For a FacetFinder model naming an index
 * and a palette component, modify clones the component under an index-specific name, sets its
 * searchWorkflow property to the external URI of the matching IndexFeature's first query
 * dispatcher, and inserts it into a query workflow. modifyFeatures requires the index property and
 * an Index feature with that name among the models. The IndexFeature is set by
 * setRealizedDependencies, which must run before modify because modify dereferences it.
 */
package com.bradato.app.config.feature;

import com.bradato.admin.api.model.config.StageType;
import com.bradato.app.config.Component;
import com.bradato.app.config.Configuration;
import com.bradato.app.config.ConfigurationReference;
import com.bradato.app.config.Workflow;
import com.bradato.app.config.global.Node;
import com.bradato.configuration.features.base.SystemFeature;
import com.bradato.configuration.features.core.FacetFinder;
import com.bradato.configuration.features.core.Index;
import com.bradato.platform.engine.config.IndexFeature;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.error.ConfigurationError;
import com.bradato.util.BradatoLogger;
import com.bradato.util.StringUtils;

import java.util.List;

/**
 * Creates an index-specific copy of the configured facet finder component, points it at the
 * index's search workflow and inserts it into the query workflow.
 */
public class FacetFinderFeature implements ConfigurationModifier<FacetFinder>, FeatureModifier<FacetFinder>, DependentModifier<FacetFinder>{

	private static final BradatoLogger log = BradatoLogger.getLogger(FacetFinderFeature.class);

	/**
	 * Null until setRealizedDependencies finds an IndexFeature whose name equals the model's
	 * index; if several match, the last one wins.
	 */
	private IndexFeature dependency;
	
	/**
	 * Returns the service name for the index referenced by the given model.
	 */
	public String getServiceName(FacetFinder model){
		// For example, index "products" gives "facet-finder-products-service".
		return "facet-finder-"+model.getIndex()+"-service";
	}
	
	@Override
	public boolean isSingleton() {
		return false;
	}

	@Override
	public void modify(FacetFinder model, Configuration cfg, Node currentNode) throws BradatoException {
		
		// The default puts the component first in "queryPostProcess"; a where clause in the query
		// processing settings replaces it.
		ComponentInsertionInfo queryInsertionInfo = new ComponentInsertionInfo(ComponentInsertionInfo.Position.first, "queryPostProcess", null);
		if (model.isSetQueryProcessing() && model.getQueryProcessing().isSetWhere()){
			queryInsertionInfo = FeatureUtils.convert(model.getQueryProcessing().getWhere());
		}
		Workflow qwf = cfg.getWorkflow(queryInsertionInfo.getWorkflow());
		Component qff = cfg.getComponentPalette().getInstance(model.getComponent());
		if (qff == null){
			throw new BradatoException(ConfigurationError.COMPONENT_DOES_NOT_EXIST, "componentName %s not defined", model.getComponent());
		}
		// For example, component "facets" and index "products" give "facets-products", so each
		// index gets its own copy.
		String indexSpecificQueryFFName = model.getComponent()+"-"+model.getIndex();
		// The clone is changed and registered, leaving the palette's original component untouched
		// for other indexes.
		qff = qff.clone();
		qff.setGenerated(true);
		cfg.getComponentPalette().put(indexSpecificQueryFFName, qff, false);
		
		// Only the first query dispatcher is used; an empty dispatcher list throws here.
		String searchwfAddr = dependency.getQueryDispatchers().get(0).getExternalUri();
		qff.setProperty("searchWorkflow", searchwfAddr);
		
		ConfigurationReference qffRef = new ConfigurationReference(indexSpecificQueryFFName, StageType.QUERY_TRANSFORMER);
		
		// The component is inserted first, then its input URI is built from its qualified name in
		// the query workflow.
		AbstractWorkflowModifyingFeature.insertComponent(cfg, queryInsertionInfo, qffRef, log);
		//hmm, kind of hacky.
		qff.addInputUri("node://"+qwf.getQualifiedName(qffRef));

	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	@Override
	public List<Class<? extends ConfigurationModifier<?>>> getDependencies() {
		
		// Declares IndexFeature as a class dependency, so the container passes in every enabled
		// IndexFeature modifier.
		return FeatureUtils.getDependencyList(IndexFeature.class);
	}

	@Override
	public void setRealizedDependencies(FacetFinder facetFinder, List<ConfigurationModifier<?>> realizedDeps) {
		for (final ConfigurationModifier<?>cmod : realizedDeps){
			// Every entry is cast to IndexFeature, and the match is by that feature's name against
			// the model's index.
			IndexFeature feature=(IndexFeature)cmod;
			if (feature.getName().equals(facetFinder.getIndex())){
				dependency = feature;
			}
		}
	}

	@Override
	public void modifyFeatures(FacetFinder model, List<SystemFeature> models, Configuration cfg) throws BradatoException {
		
		// Both a missing and an empty index are rejected before the model list is searched.
		if (StringUtils.isEmpty(model.getIndex())){
			throw new BradatoException(ConfigurationError.INVALID_PROPERTY_VALUE, "The index property must be set");
		}
		for (final SystemFeature feature : models){
			// Returns as soon as an Index feature with the same name is found; otherwise falls
			// through to the error below.
			if (feature instanceof Index && model.getIndex().equals(((Index)feature).getName()) ){
				return;
			}
		}
		throw new BradatoException(ConfigurationError.INVALID_PROPERTY_VALUE, "Index feature %s referenced by facetFinder feature not present", model.getIndex());
	}
}
