/*
 * One node of the dependency graph used to order features. It holds a name, a runtime class name,
 * the container it stands for, and the list of nodes it depends on. Nodes compare by name alone,
 * which gives the graph its alphabetical starting order before the topological sort.
 */
package com.bradato.app.config.feature;

import java.util.ArrayList;

public class FeatureLoaderNode implements Comparable<FeatureLoaderNode> {
	
	private final String name;
	private final String runtimeClass;
	private final ConfigurationModifierContainer<?> payload;
	private ArrayList<FeatureLoaderNode> dependsOn = new ArrayList<FeatureLoaderNode>();
	
	public FeatureLoaderNode(String name, String runtimeClass, ConfigurationModifierContainer<?> cmc) {
		if (name == null) {
			// A null name is rejected because compareTo and name lookups call methods on it.
			throw new IllegalArgumentException("foo");
		}
		this.name = name;
		this.runtimeClass = runtimeClass;
		this.payload = cmc;
	}
	
	/**
	 * Get the list of nodes this node depends on
	 * @return
	 */
	public ArrayList<FeatureLoaderNode> getDependsOn() {
		return dependsOn;
	}

	/**
	 * Replaces the whole dependency list with the caller's list, which is used as is.
	 */
	public void setAdjacent(ArrayList<FeatureLoaderNode> adjacent) {
		this.dependsOn = adjacent;
	}

	public String getName() {
		return this.name;
	}

	public void addDependsOn(FeatureLoaderNode neighbor) {
		this.dependsOn.add(neighbor);	
	}
	
	public void removeDependsOn(FeatureLoaderNode node) {
		// ArrayList.remove drops only the first equal entry, so a duplicated edge needs one call
		// per copy.
		this.dependsOn.remove(node);
	}
	
	@Override
	public String toString() {
		return this.name;
	}

	@Override
	public int compareTo(FeatureLoaderNode o) {
		return this.name.compareTo(o.name);
	}

	public ConfigurationModifierContainer<?> getPayload() {
		return payload;
	}

	public String getRuntimeClass() {
		return runtimeClass;
	}
	
}
