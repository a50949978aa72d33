/*
 * Turns a set of enabled system features into changes on a Configuration. The constructor
 * separates ordinary features from post processors. verify() checks declared dependencies, orders
 * each list so a feature follows the features it depends on, and rejects cycles. apply() runs the
 * ordered features and then the post processors against a change tracking wrapper, checks after
 * each one the workflows it touched, and validates the result. Calls must go constructor,
 * verify(), apply(), then getFeatures(); apply() refuses to run again once it has finished.
 */
package com.bradato.app.config.feature;

import com.bradato.admin.api.model.config.StageType;
import com.bradato.app.config.ChangeTrackingConfiguration;
import com.bradato.app.config.Component;
import com.bradato.app.config.Configuration;
import com.bradato.app.config.ConfigurationReference;
import com.bradato.app.config.Workflow;
import com.bradato.app.config.feature.validation.ConfigurationValidatorEngine;
import com.bradato.app.config.global.Node;
import com.bradato.app.config.modelutils.ConfigurationComparisonUtils;
import com.bradato.configuration.features.base.SystemFeature;
import com.bradato.configuration.features.core.FeaturePostProcessor;
import com.bradato.platform.util.ReflectionUtils;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.BradatoRuntimeException;
import com.bradato.sdk.error.ConfigurationError;
import com.bradato.sdk.error.PlatformError;
import com.bradato.util.BradatoLogger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class FeatureLoader {
	/**
	 * Enabled features whose SystemFeature is a FeaturePostProcessor; apply() runs these only
	 * after the whole features list.
	 */
	private final List<ConfigurationModifierContainer<?>> postProcessors = new ArrayList<ConfigurationModifierContainer<?>>();
	private final List<ConfigurationModifierContainer<?>> features = new ArrayList<ConfigurationModifierContainer<?>>();
	/**
	 * Display names for log messages, keyed by object identity so two equal SystemFeature objects
	 * keep separate entries; filled from the features list only, not from postProcessors.
	 */
	private final Map<SystemFeature, String> featureNames;
	/**
	 * Set only at the end of a successful apply(), so an exception part way through leaves it
	 * false.
	 */
	private boolean applied = false;
	/**
	 * Set by verify() once both lists are ordered; apply() will not run before that.
	 */
	private boolean sorted = false;
	
	private static final BradatoLogger log = BradatoLogger.getLogger(FeatureLoader.class);
	
	/**
	 * Create a feature loader from a list of feature containers. Disabled features are skipped.
	 * apply() must be called to actually process the configuration modification
	 * @param containers
	 * @throws BradatoException
	 */
	public FeatureLoader(Iterable<SystemFeatureContainer<? extends SystemFeature>> containers) throws BradatoException {
		for (SystemFeatureContainer<?> sfc : containers) {
			@SuppressWarnings({ "unchecked", "rawtypes" })
			ConfigurationModifierContainer cmc = new ConfigurationModifierContainer(sfc);
			if (!sfc.getSystemFeature().isEnabled()) {
				continue;
			}
			// Classification is by the runtime type of the SystemFeature, not of its modifier.
			if (sfc.getSystemFeature() instanceof FeaturePostProcessor) {
				postProcessors.add(cmc);
			} else {
				features.add(cmc);
			}
		}
		featureNames = new IdentityHashMap<SystemFeature, String>();
		if (log.isDebugEnabled()) {
			log.debug("Loaded features %s", features);
		}
		for (ConfigurationModifierContainer<?> cmc : features) {
			featureNames.put(cmc.getSystemFeature(), cmc.getName());
		}
		
	}
	
	public synchronized List<ConfigurationModifierContainer<? extends SystemFeature>> getFeatures() {
		if (!applied) {
			throw new IllegalStateException("Features have not yet been applied");
		}
		// The raw cast widens the element type; the loader's own list is returned, not a copy.
		return (List) features;
	}
	
	/**
	 * Applies the list of features to the configuration passed in.
	 * @param cfg
	 * @param currentNode
	 * @param activeEnvironment
	 * 
	 * @throws BradatoException
	 */
	public synchronized void apply(Configuration cfg, Node currentNode, String activeEnvironment) throws BradatoException {
		if (applied) {
			throw new IllegalStateException("Features have already been applied");
		}
		if (!sorted) {
			throw new IllegalStateException("Features have not been sorted");
		}
		// Each call wraps cfg in its own ChangeTrackingConfiguration, so post processors see every
		// change the features made.
		applyFeatureList(features, cfg, currentNode, activeEnvironment);
		applyFeatureList(postProcessors, cfg, currentNode, activeEnvironment);
		// Validation runs on the fully modified configuration, and then every workflow is
		// rechecked, not just the changed ones.
		ConfigurationValidatorEngine engine = new ConfigurationValidatorEngine();
		engine.validate(cfg);
		if (cfg != null) {
			updateComponentRuntimeProperties(cfg, cfg.getWorkflows());
		}
		applied = true;
		
	}

	private void applyFeatureList(List<ConfigurationModifierContainer<?>> featureList, Configuration cfg, Node currentNode, String activeEnvironment) throws BradatoException {
	
		// First confirm that singletons only appear once
		HashSet<ConfigurationModifier<?>> singletons = new HashSet<ConfigurationModifier<?>>();
		for (ConfigurationModifierContainer<?> cmc : featureList) {
			if (cmc.getModifier().isSingleton()) {
				// HashSet.add returns false when an equal modifier is already present, so a second
				// singleton fails the list before anything is changed.
				if (!singletons.add(cmc.getModifier())) {
					throw new BradatoException(ConfigurationError.INVALID_CONFIGURATION, "Singleton Modifying feature %s appears more than once", cmc.getModifier());
				}
			}
		}
		
		// generate change tracking cfg
		ChangeTrackingConfiguration tcfg = null;
		if (cfg != null) {
			tcfg = new ChangeTrackingConfiguration(cfg);
		}
		if (cfg != null) {
			// Checks every workflow once before any feature runs, so an error already present in
			// cfg is reported here rather than after some feature.
			updateComponentRuntimeProperties(cfg, cfg.getWorkflows());
		}
	

		// Holds the SystemFeatures that come before the current one in list order; a
		// FeatureModifier is handed only those earlier features.
		List<SystemFeature> modifiable = new ArrayList<SystemFeature>();

		for (ConfigurationModifierContainer<?> feature : featureList) {
		
			if (feature.getModifier() instanceof FeatureModifier<?>) {
				setBeanNameInSystemFeatureLog(feature);
				log.debug("  %s is modifying existing features", featureNames.get(feature.getSystemFeature()));
				((FeatureModifier) feature.getModifier()).modifyFeatures(feature.getSystemFeature(), modifiable, tcfg);
				// Checks only the workflows this feature touched; clearing the counts afterwards
				// makes the next check see only the next feature's changes.
				checkChangedWorkflows(tcfg);
				if (tcfg != null) {
					tcfg.clearChangeCounts();
				}
			}
			modifiable.add(feature.getSystemFeature());
		}
		
		// Second pass over every container, including those that already ran modifyFeatures above.
		for (ConfigurationModifierContainer<?> container : featureList) {
			setBeanNameInSystemFeatureLog(container);
			String featureName = this.featureNames.get(container.getSystemFeature());
			try {
				setBeanNameInSystemFeatureLog(container);
				log.debug("  %s is modifying the configuration", featureName);
				Configuration before = null;
				if (log.isDebugEnabled() && tcfg != null) {
					// The clone is taken only when debug logging is on, since it is used solely
					// for the change diff logged below.
					before = tcfg.getUnderlyingConfiguration().clone();
				}
				// Dependencies are propagated right before modify, using the already ordered list.
				container.propogateDependencies(featureList);
				container.modify(tcfg, currentNode);
				
				if (log.isDebugEnabled() && tcfg != null) {
					Configuration after = tcfg.getUnderlyingConfiguration();
					ConfigurationComparisonUtils utils = new ConfigurationComparisonUtils(false);
					log.debug("  %s made the following changes %s", featureName, utils.compare(before, after));
				}
				checkChangedWorkflows(tcfg);
				if (tcfg != null) {
					tcfg.clearChangeCounts();
				}
			} catch (BradatoException e) {
				log.error(PlatformError.FAILED_TO_START, e, "Error encountered while executing feature [%s]", featureName);
				throw e;
			}
			// reset clean log setting
			BradatoLogger.getComponentNameHandle().set(null);
		}
	}
	
	/**
	 * Each non subflow reference must name an existing template with a non blank implementing
	 * class that can be loaded. A missing template throws BradatoException; a blank or unloadable
	 * class throws the unchecked BradatoRuntimeException.
	 */
	public static void updateComponentRuntimeProperties(Configuration cfg, Workflow wf) throws BradatoException {
		for (ConfigurationReference ref : wf.getReferences()) {
			if (ref.getType() == StageType.SUBFLOW) {
				continue;
			}
			Component cc = cfg.getTemplate(ref.getName());
			
			if (cc == null) {
				throw new BradatoException(ConfigurationError.COMPONENT_DOES_NOT_EXIST, "Workflow [%s] references component [%s] which does not exist.", wf.getName(), ref.getName());
			}
			if (StringUtils.isBlank(cc.getImplementingClassName())) {
				throw new BradatoRuntimeException(ConfigurationError.CLASS_MISSING, "Component %s in workflow %s does not have an implementing class defined", ref.getName(), wf.getName());
			}
			try {
				// The loaded class is discarded; this only proves the class can be found, and cfg
				// is left unchanged.
				ReflectionUtils.forName(cc.getImplementingClassName(), Object.class);
			} catch (BradatoException ex) {
				throw new BradatoRuntimeException(ex);
			}
		}
	}
	
	/**
	 * Stops at the first workflow that fails; later workflows are not checked.
	 */
	public static void updateComponentRuntimeProperties(Configuration cfg, ArrayList<Workflow> wfs) throws BradatoException {
		for (Workflow wf : wfs) {
			updateComponentRuntimeProperties(cfg, wf);
		}
	}
	
	private void checkChangedWorkflows(ChangeTrackingConfiguration tcfg) throws BradatoException {
		if (tcfg == null) {
			return;
		}
		// Only workflows reported as modified since the last clearChangeCounts are rechecked.
		updateComponentRuntimeProperties(tcfg, tcfg.getModifiedWorkflows());
	
	}

	private void setBeanNameInSystemFeatureLog(ConfigurationModifierContainer<?> feature) {
			BradatoLogger.getComponentNameHandle().set(feature.getName());
		}

	/**
	 * Only the features list goes through verifyDependencies; both lists are sorted and cycle
	 * checked. sorted becomes true before the cycle checks run.
	 */
	public void verify() throws BradatoException {
		log.debug("verifying features");
		for (ConfigurationModifierContainer<?> cmc : features) {
			cmc.verifyDependencies(features);
		}
		
		sort(features);
		sort(postProcessors);
		sorted = true;
		
		// After sorting each feature should come after its dependencies, so any dependency still
		// found at a later index means no valid order exists.
		checkFeatureListForCircularDeps(features);
		checkFeatureListForCircularDeps(postProcessors);
	}
	
	/**
	 * Verify there are no circular dependencies of features, this is the feature list.
	 */
	private void checkFeatureListForCircularDeps(List<ConfigurationModifierContainer<?>> cmcList) throws BradatoException {

		// Example: with the list [B, A] and B declaring dependsOn "A", A sits at index 1, after B
		// at index 0, so this throws.
		for (int i = 0; i < cmcList.size(); i++) {
			ConfigurationModifierContainer<?> cmc = cmcList.get(i);
			
			// check all the dependency classes and see if there is a circular reference
			if (cmc.getModifier() instanceof DependentModifier) {
				DependentModifier<?> depmod = (DependentModifier<?>) cmc.getModifier();
				for (Class<? extends ConfigurationModifier<?>> dep : depmod.getDependencies()) {
					for (int depIdx = i + 1; depIdx < cmcList.size(); depIdx++) {
						ConfigurationModifierContainer<?> depcmc = cmcList.get(depIdx);
						// Class dependencies are matched on the runtime class name string.
						if (depcmc.getRuntimeClass().equals(dep.getName())) {
							throw new BradatoException(ConfigurationError.CIRCULAR_FEATURE_DEPENDENCY, "Feature %s depends on features of class %s which creates a circular dependency", cmc, dep);
						}
					}
				}
			}
		
			// check all the dependsOn and see if there is a circular reference
			
			if (cmc.getSystemFeature().isSetDependsOn()) {
				checkNamedDependencyForCircularRef(i, cmc.getSystemFeature().getDependsOn(), cmcList);
			}
			if (cmc.getSystemFeature().isSetOptionallyDependsOn()) {
				checkNamedDependencyForCircularRef(i, cmc.getSystemFeature().getOptionallyDependsOn(), cmcList);
			}
		}
	}

	/**
	 * Check a feature (at cmcIdx) for the circular reference given in the depends string
	 * @param cmcIdx
	 * @param depends
	 * @param cmcSource
	 * @throws BradatoException
	 */
	private void checkNamedDependencyForCircularRef(int cmcIdx, String depends, List<ConfigurationModifierContainer<?>> cmcSource) throws BradatoException {
		List<String> list = parseDepends(depends);
		for (String nm : list) {
			for (int depIdx = cmcIdx + 1; depIdx < cmcSource.size(); depIdx++) {
				ConfigurationModifierContainer<?> depcmc = cmcSource.get(depIdx);
				// A feature with no name set can never match a named dependency.
				if (depcmc.getSystemFeature().isSetName() && depcmc.getSystemFeature().getName().equals(nm)) {
					throw new BradatoException(ConfigurationError.CIRCULAR_FEATURE_DEPENDENCY, "Feature %s depends on features %s which creates a circular dependency", cmcSource.get(cmcIdx), depends);
				}
			}
		}
	}
		
	/**
	 * Orders only the features list and leaves the sorted flag as it is.
	 */
	void sort() throws BradatoException {
		sort(features);
	}
	
	/**
	 * split the list of strings separated by commas to a list
	 * @param depends
	 * @return
	 */
	private static List<String> parseDepends(String depends) {
		List<String> res = new ArrayList<String>();
		// Example: "a, b" gives ["a", "b"]. String.split drops trailing empty strings, so "a,"
		// gives ["a"]. A null input would throw, so callers check first.
		String [] vals = depends.split(",");
		for (String v : vals) {
			res.add(v.trim());
		}
		return res;
	}

	/**
	 * Reorder the list so that every feature comes after the features it depends on.
	 * @param list
	 */
	private void sort(List<ConfigurationModifierContainer<?>> list) throws BradatoException {
		
		FeatureLoaderGraph graph = new FeatureLoaderGraph();
		
		for (ConfigurationModifierContainer<?> cmc : list) {
				String name = cmc.getSystemFeature().getName();
				String runtimeClass = cmc.getRuntimeClass();
				// Falls back to the container's name, because FeatureLoaderNode rejects a null
				// name.
				if (name == null) {
					name = cmc.getName();
				}
				FeatureLoaderNode node = new FeatureLoaderNode(name,runtimeClass, cmc);
				graph.addNode(node);
		}
		// Add all the direct adjacencies
		
		for (FeatureLoaderNode node : graph.getNodes()) {
		
			// getNode returns null for a name no node has; dropping it here means an unknown name
			// adds no edge.
			for (FeatureLoaderNode dep : getAllPossibleDependencies(graph, node.getPayload())) {
				if (dep != null) {
					node.addDependsOn(dep);
				}
			}
		} 
		
		// Kahn's sort: starts from nodes nothing depends on, removes their edges as it goes, and
		// then reverses. Example: A depends on B; A starts, B follows, giving [A, B], reversed to
		// [B, A]. Every edge is removed along the way, and a cycle makes it throw.
		graph.sort();
		
		// The list is refilled in place so the caller's field keeps pointing at the newly ordered
		// content.
		list.clear();
		for (FeatureLoaderNode node : graph.getNodes()) {
			list.add(node.getPayload()); 
		}
	}

	/**
	 * Required and optional named dependencies get the same treatment here; both only order the
	 * list.
	 */
	private List<FeatureLoaderNode> getAllPossibleDependencies(FeatureLoaderGraph graph, ConfigurationModifierContainer<?> cmc) {
		List<FeatureLoaderNode> list = new ArrayList<FeatureLoaderNode>();
		String tmp = cmc.getSystemFeature().getDependsOn();
		if (tmp != null) {
			for (String s : parseDepends(tmp)) {
				list.add(graph.getNode(s));
			}
		}
		tmp = cmc.getSystemFeature().getOptionallyDependsOn();
		if (tmp != null) {
			for (String s : parseDepends(tmp)) {
				list.add(graph.getNode(s));
			}
		}
		if (cmc.getModifier() instanceof DependentModifier<?>) {
			DependentModifier<?> mod = (DependentModifier<?>) cmc.getModifier();
			for (Class<? extends ConfigurationModifier<?>> clazz : mod.getDependencies()) {
				boolean added = false;
				for (FeatureLoaderNode node : graph.getNodes()) {
					// A node matching both this loop and the name loop below is added twice,
					// giving a duplicate edge.
					if (node.getPayload().getRuntimeClass().equals(clazz.getName()) ||
							node.getRuntimeClass().equals(clazz.getName())) {
						added = true;
						list.add(node);
					}
				}
				
				for (FeatureLoaderNode node : graph.getNodes()) {
					if (node.getName().equals(clazz.getName())) {
						added = true;
						list.add(node);
					}
				}
				// An unmatched class dependency is only logged at debug level, so it adds no
				// ordering constraint.
				if (!added) {
					log.debug("Did not find dependency for %s / %s of type %s", cmc.getName(), cmc.getRuntimeClass(), clazz.getName());
				}
			}
		}
		return list;
	}
	

	/**
	 * Lets code in the same package set or clear the applied flag directly.
	 */
	synchronized void setApplied(boolean applied) {
		this.applied = applied;
	}
	

}
