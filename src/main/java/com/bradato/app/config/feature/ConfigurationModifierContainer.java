/*
 * Wraps an enabled feature's container, creates its ConfigurationModifier by reflection, and links
 * it to the other enabled features. The constructor resolves the modifier class from a
 * ClassIdentifiedFeature's clazz or else from the container's runtime class, then collects the
 * trimmed comma-separated names from dependsOn and optionallyDependsOn. verifyDependencies checks
 * that required features are present in a given list, propogateDependencies collects the matching
 * modifiers and passes them to a DependentModifier, and modify runs the modifier against a
 * Configuration for one node. Equality and hashing combine the dependency names, the modifier's
 * class name and the wrapped container.
 */
package com.bradato.app.config.feature;

import com.bradato.app.config.Configuration;
import com.bradato.app.config.global.Node;
import com.bradato.configuration.features.base.SystemFeature;
import com.bradato.configuration.features.core.ClassIdentifiedFeature;
import com.bradato.platform.util.ReflectionUtils;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.error.ConfigurationError;
import com.bradato.sdk.error.PlatformError;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds information about an enabled feature and functions to apply it to a {@link Configuration}.
 */
public class ConfigurationModifierContainer<T extends SystemFeature>{

	/**
	 * Source of the feature model, module, name and runtime class; every accessor below delegates
	 * to it.
	 */
	private final SystemFeatureContainer<T> sfc;
	
	/**
	 * Assigned during construction; a failed instantiation aborts the constructor, so a
	 * constructed container always holds a modifier.
	 */
	private ConfigurationModifier<T> modifier = null;
	/**
	 * Holds both hard and optional dependency names, in declaration order and with duplicates
	 * kept; propogateDependencies and equality read it, while verifyDependencies rereads dependsOn
	 * so that only hard names are enforced.
	 */
	private final List<String> dependencies = new ArrayList<String>();
	
	public ConfigurationModifierContainer(SystemFeatureContainer<T> sfc) throws BradatoException{
		
		this.sfc = sfc;
		// The modifier is created before any names are parsed, so a bad class name throws before
		// the dependency list is touched.
		initializeConfigurationModifier();
		if (sfc.getSystemFeature().getDependsOn()!= null){
			// For example, "index, spell" becomes "index" and "spell"; an empty dependsOn string
			// yields one empty name.
			for (String s : sfc.getSystemFeature().getDependsOn().split(",")){
				dependencies.add(s.trim());
			}
		}
		// Optional names go into the same list, so propogateDependencies links them exactly like
		// hard dependencies.
		if (sfc.getSystemFeature().getOptionallyDependsOn()!= null){
			for (String s : sfc.getSystemFeature().getOptionallyDependsOn().split(",")){
				dependencies.add(s.trim());
			}
		}
	}
	
	@SuppressWarnings("unchecked")
	private void initializeConfigurationModifier() throws BradatoException{
		try {
			String clazz=null;
			// A ClassIdentifiedFeature names its modifier class itself; any other feature falls
			// back to the class recorded on the container.
			if (sfc.getSystemFeature() instanceof ClassIdentifiedFeature){
				clazz = ((ClassIdentifiedFeature) sfc.getSystemFeature()).getClazz();
			}else{
				clazz = sfc.getRuntimeClass();
			}
			// Class.newInstance calls the no-argument constructor; instantiation and access
			// failures, and BradatoExceptions from the lookup, are all rethrown as CLASS_NOT_FOUND
			// with the container in the message.
			modifier = ReflectionUtils.forName(clazz, ConfigurationModifier.class).newInstance();
		} catch (InstantiationException | IllegalAccessException | BradatoException e) {
			throw new BradatoException(PlatformError.CLASS_NOT_FOUND,e,"failed to create ConfigurationModifier for %s",sfc);
		}
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public String getModule() {
		return sfc.getModule();
	}

	@SuppressWarnings("unchecked")
	public T getSystemFeature() {
		return sfc.getSystemFeature();
	}

	public String getRuntimeClass() {
		return sfc.getRuntimeClass();
	}

	public String getName() {
		return sfc.getName();
	}

	public ConfigurationModifier<T> getModifier(){
		return this.modifier;
	}

	@SuppressWarnings("unchecked")
	public void modify(Configuration cfg, Node currentNode) throws BradatoException {
		// The feature's properties are processed on each call and passed to the modifier as its
		// model.
		modifier.modify(FeatureUtils.processProperties(this.getSystemFeature()), cfg, currentNode);
	}
	
	/**
	 * Make sure that all of the features for which this feature claims to have a hard dependency
	 * exist and are enabled.
	 * 
	 * @param allFeatures A list of the features that have been enabled
	 */
	public void verifyDependencies(List<ConfigurationModifierContainer<?>> allFeatures) throws BradatoException{
		
		// Two independent checks: required modifier classes declared by a DependentModifier, then
		// the feature names listed in dependsOn.
		if (getModifier() instanceof DependentModifier){
			//verify that there are no dependencies of this feature that have not been enabled
			@SuppressWarnings("unchecked")
			final DependentModifier<?> depMod = (DependentModifier<?>) getModifier();
			for (final Class<? extends ConfigurationModifier<?>> depClass : depMod.getDependencies()){
				boolean found = false;
				for (final ConfigurationModifierContainer<?> tmp : allFeatures){
					// Skipping itself means a feature can never satisfy its own dependency.
					if (tmp == this){
						continue;
					}
					// Exact class equality, so an instance of a subclass of the required modifier
					// does not count.
					if (depClass.equals(tmp.getModifier().getClass())){
						found = true;
						break;
					}
				}
				if (!found){
					// Fails on the first missing class; remaining dependencies are not checked.
					throw new BradatoException(ConfigurationError.REQUIRED_FEATURE_MISSING, "SystemFeature [%s] requires non-existent feature [%s]", getName(), depClass.getName());
				}
			}
		}
		if (getSystemFeature().getDependsOn()!= null){
			for (String depName: getSystemFeature().getDependsOn().split(",")){
				boolean found = false;
				depName=depName.trim();
				for (final ConfigurationModifierContainer<?> tmp : allFeatures){
					if (tmp == this){
						continue;
					}
					// Features without a set name can never match; the comparison is
					// case-sensitive against the trimmed dependency name.
					if (tmp.getSystemFeature().isSetName() &&tmp.getSystemFeature().getName().equals(depName)){
						found=true;
						break;
					}
				}
				if (!found){
					throw new BradatoException(ConfigurationError.REQUIRED_FEATURE_MISSING, "SystemFeature [%s] requires non-existent feature [%s]", getName(), depName);
				}
			}
		}
	}
	
	/**
	 * Inspect the provided list of {@link ConfigurationModifierContainer} objects and
	 * any explicit or implicit dependencies of this object as expressed by the {@link DependentModifier}
	 * interface, find all the appropriate containers and set the realized dependencies.
	 * 
	 * @param features the enabled features to search for dependencies
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void propogateDependencies(List<ConfigurationModifierContainer<?>> features){
		
		// Only DependentModifiers receive realized dependencies; other modifiers are left
		// untouched.
		if (!(this.modifier instanceof DependentModifier<?>)){
			return;
		}
		List<ConfigurationModifier<?>> deps = new ArrayList<ConfigurationModifier<?>>();
		// Unlike verifyDependencies there is no self skip, and every matching container is added,
		// so a modifier found both by name and by class appears twice in the list.
		for (final String dep: dependencies){
			for (final ConfigurationModifierContainer<?> container: features){
				if (dep.equals(container.getName())){
					deps.add(container.getModifier());
				}
			}
		}
		DependentModifier<T> dm = (DependentModifier<T>) this.modifier;
		for (final Class<? extends ConfigurationModifier<?>> clazz : dm.getDependencies()){
			for (final ConfigurationModifierContainer<?> container : features){
				if (clazz.equals(container.getModifier().getClass())){
					deps.add(container.getModifier());
				}
			}			
		}
		((DependentModifier) dm).setRealizedDependencies(this.getSystemFeature(), deps);
	}

	@SuppressWarnings("rawtypes")
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// The list is created at declaration and never reassigned, so this term is always the
		// list's own hash.
		result = prime * result + ((dependencies == null) ? 0 : dependencies.hashCode());
		int modhash = 0;
		if (modifier != null){
			// The modifier contributes its declared class name's hash if it is a
			// ClassIdentifiedFeature, otherwise the hash of its runtime Class object.
			if (modifier instanceof ClassIdentifiedFeature){
				modhash = ((ClassIdentifiedFeature)modifier).getClazz().hashCode();
			}else{
				modhash = modifier.getClass().hashCode();
			}
		}
		result = prime * result + modhash;
		result = prime * result + ((sfc == null) ? 0 : sfc.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ConfigurationModifierContainer<?> other = (ConfigurationModifierContainer<?>) obj;
		if (dependencies == null) {
			if (other.dependencies != null){
				return false;
			}
		} else if (!dependencies.equals(other.dependencies)){
			return false;
		}
		
		if (modifier==null){
			if (other.modifier != null){
				return false;
			}
		}else{
		
			// Modifiers are compared by class name only, so two separate instances of the same
			// modifier class count as equal.
			String thisClazz = modifier instanceof ClassIdentifiedFeature ? ((ClassIdentifiedFeature)modifier).getClazz() : modifier.getClass().getName();
			String thatClazz = other.modifier instanceof ClassIdentifiedFeature ? ((ClassIdentifiedFeature)other.modifier).getClazz() : other.modifier.getClass().getName();
			if (!thisClazz.equals(thatClazz)){
				return false;
			}
		}
		if (sfc == null) {
			if (other.sfc != null)
				return false;
		} else if (!sfc.equals(other.sfc))
			return false;
		return true;
	}

	@SuppressWarnings("rawtypes")
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		// Produces, for example, "FacetFinderFeature-myFacets" from the modifier's simple class
		// name and the feature name.
		sb.append(modifier.getClass().getSimpleName());
		sb.append("-");
		sb.append(getName());
		return sb.toString();
	}
}
