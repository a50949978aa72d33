package com.bradato.app.config.feature;

import com.bradato.sdk.BradatoException;
import com.bradato.sdk.error.ConfigurationError;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Nodes in insertion order. Edges are stored on each node as the list of nodes it depends on.
 */
public class FeatureLoaderGraph {
	
	private List<FeatureLoaderNode> nodes = new ArrayList<FeatureLoaderNode>();
	
	public FeatureLoaderGraph() {
		
	}
	
	/**
	 * Return the node whose name equals the given name
	 * @param name
	 * @return the matching node, or null if there is none
	 */
	public FeatureLoaderNode getNode(String name) {
		// Linear search that returns the first node with the name.
		for (FeatureLoaderNode n : nodes) {
			if (n.getName().equals(name)) {
				return n;	
			}
		}
		return null;
	}
	
	public void addNode(FeatureLoaderNode node) {
		nodes.add(node);
	}
	
	/*
	 * L ← Empty list that will contain the sorted elements
	 * S ← Nodes with no incoming edges
	while there are nodes in the queue S do
	remove a node n from S
	add n to tail of L
	for each node m with an edge e from n to m do
	remove edge e from the graph
	if m has no other incoming edges then
	insert m into S
	if graph has edges then
	return error (graph has at least one cycle)
	else 
	return L (a topologically sorted order)
	 */

	/**
	 * Topological sort of the graph, so that every node comes after the nodes it depends on.
	 */
	public void sort() throws BradatoException {
		// sort alphabetically first
		Collections.sort(nodes);
		
		// Edges run from dependent to dependency, so this yields dependents first and is reversed
		// at the end. For example, if a depends on b, S=[a] and L=[a,b], which becomes [b,a].
		List<FeatureLoaderNode> L = new ArrayList<FeatureLoaderNode>();
		List<FeatureLoaderNode> S = new ArrayList<FeatureLoaderNode>();
		
		for (FeatureLoaderNode check : nodes) {
			if (getDependedOnBy(check).size() == 0) {
				S.add(check);
			}
		}
		
		// If every node is depended on by another, there is no start node, which can only happen
		// with a cycle.
		if (S.isEmpty() && !nodes.isEmpty()) {
			throw new BradatoException(ConfigurationError.CIRCULAR_FEATURE_DEPENDENCY, "Complete circular dependency in feature list / no possible start nodes");
		}
		
		while (!S.isEmpty()) {
			// S is taken first in, first out, and starts in name order, so ties resolve by name.
			FeatureLoaderNode n = S.remove(0);
			
			L.add(n);

			// remove all edges
			List<FeatureLoaderNode> tmp = new ArrayList<FeatureLoaderNode>(n.getDependsOn());
			for (FeatureLoaderNode m : tmp) {
				n.removeDependsOn(m);
				if (getDependedOnBy(m).size() == 0) {
					S.add(m);
				}
			}
		}
		if (L.size() == nodes.size()) { // sorted
			Collections.reverse(L);
			nodes = L;
			return;
		}
		// The nodes left over are those in or behind a cycle.
		List<FeatureLoaderNode> nodesCopy = new ArrayList<FeatureLoaderNode>(nodes);
		nodesCopy.removeAll(L);
		throw new BradatoException(ConfigurationError.CIRCULAR_FEATURE_DEPENDENCY, "Circular dependency in feature list %s", nodesCopy);
	}

	/**
	 * Scans all nodes on every call, so sorting is quadratic or worse in the number of nodes.
	 */
	private Set<FeatureLoaderNode> getDependedOnBy(FeatureLoaderNode n) {
		Set<FeatureLoaderNode> ret = new LinkedHashSet<FeatureLoaderNode>();
		for (FeatureLoaderNode test : nodes) {
			if (test.getDependsOn().contains(n)) {
				ret.add(test);
			}
		}
		return ret;
	}
	
	public List<FeatureLoaderNode> getNodes() {
		return nodes;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (FeatureLoaderNode node : this.nodes) {
			sb.append(node.getName() + " depends on "  + node.getDependsOn() + "\n");
		}
		return sb.toString();
	}
	

}
