package com.bradato.app.config.feature;

import com.bradato.admin.api.model.config.StageType;
import com.bradato.app.config.Component;
import com.bradato.app.config.Configuration;
import com.bradato.app.config.ConfigurationReference;
import com.bradato.app.config.SingleInstance;
import com.bradato.app.config.SingleInstancePerNode;
import com.bradato.app.config.Workflow;
import com.bradato.app.config.global.Node;
import com.bradato.app.config.global.NodeSet;
import com.bradato.app.config.global.ServiceLocation;
import com.bradato.app.config.global.WorkflowLocation;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.error.ConfigurationError;
import com.bradato.sdk.server.component.configuration.annotation.SingleInstancePerCluster;
import com.bradato.sdk.server.component.configuration.annotation.SingleInstancePerNamedComponent;
import com.bradato.util.StringUtils;
import com.bradato.util.ValueCounter;

import java.util.HashMap;
import java.util.Map;

/**
 * Default implementation for validating topology.  If any configuration errors are detected, an
 * Bradato exception is thrown.
 *
 */
public class CheckTopology implements ConfigurationValidator {

	/** Container for the value of the SingleInstance annotation on a class. **/
	public enum SingleInstanceLevel {
		none,
		singleInstancePerNamedComponent, // from SDK
		singleInstancePerNode,	
		singleInstancePerCluster; // from SDK
		
		public static SingleInstanceLevel fromClassName(String name) throws BradatoException {
			try {
				Class<?> clazz = Class.forName(name);
				// clusterwide overrides all others
				if ( clazz.isAnnotationPresent(SingleInstancePerCluster.class)) {
					return SingleInstanceLevel.singleInstancePerCluster;
				}
				
				if ( clazz.isAnnotationPresent(SingleInstancePerNode.class) ||
					 clazz.isAnnotationPresent(com.bradato.sdk.server.component.configuration.annotation.SingleInstancePerNode.class)) {
					return SingleInstanceLevel.singleInstancePerNode;
				}
				
				// the older SingleInstance annotation counts as single instance per named component
				if ( clazz.isAnnotationPresent(SingleInstance.class) ||
					 clazz.isAnnotationPresent(SingleInstancePerNamedComponent.class)) {
					return SingleInstanceLevel.singleInstancePerNamedComponent;
				}
				return none;
			} catch (ClassNotFoundException e) {
				// A class that cannot be loaded fails the whole validation rather than being
				// treated as none.
				throw new BradatoException(ConfigurationError.CLASS_NOT_FOUND, e,
						"Could not load class %s to check for SingleInstance annotation", name);
			}
		}
	}

	@Override
	public void validate(Configuration cfg) throws BradatoException {

		// validate all the nodesets
		cfg.getTopology().validateNodesOfTopology();
		
		// default service nodeset must be defined and non-empty
		if ((cfg.getTopology().getDefaultServiceNodeSet() == null)
				|| cfg.getTopology().getDefaultServiceNodeSet().isEmpty()) {
			throw new BradatoException(ConfigurationError.MISSING_PROPERTY, "Default service nodeset is not defined or an empty nodeset");
		}
		
		// default ingest workflow nodeset must be defined and non-empty
		if ((cfg.getTopology().getDefaultIngestWorkflowNodeSet() == null)
				|| cfg.getTopology().getDefaultIngestWorkflowNodeSet().isEmpty()) {
			throw new BradatoException(ConfigurationError.MISSING_PROPERTY, "Default ingest workflow nodeset is not defined or an empty nodeset");
		}
		
		// default query workflow nodeset must be defined and non-empty
		if ((cfg.getTopology().getDefaultQueryWorkflowNodeSet() == null)
				|| cfg.getTopology().getDefaultQueryWorkflowNodeSet().isEmpty()) {
			throw new BradatoException(ConfigurationError.MISSING_PROPERTY, "Default query workflow nodeset is not defined or an empty nodeset");
		}

		// all the services that are located actually exist
		for (ServiceLocation loc : cfg.getTopology().getServiceLocations()) {
			if ( cfg.getService(loc.getServiceName()) == null) {
				throw new BradatoException(ConfigurationError.COMPONENT_DOES_NOT_EXIST, 
						"Service %s specified in service location does not exist.", 
						loc.getServiceName());
			}
		}

		// all the workflows that are located actually exist
		for (WorkflowLocation loc : cfg.getTopology().getWorkflowLocations()) {
			if ( cfg.getWorkflow(loc.getWorkflowName()) == null) {
				throw new BradatoException(ConfigurationError.WORKFLOW_DOES_NOT_EXIST, 
						"Workflow %s specified in workflow location does not exist.", 
						loc.getWorkflowName());
			}
		}		
		// classCount tracks the number of components of each class on each node, so that
		// classes allowed only once per node can be checked below
		HashMap<Node,ValueCounter<String>> classCount = new HashMap<Node,ValueCounter<String>>();

		// count the components of each workflow on the nodes the workflow runs on
		for (Workflow wf : cfg.getWorkflows()) {
			
			// the admin workflow's services are counted separately below
			if (wf.equals(cfg.getAdminWorkflow())) {
				continue;
			}
			
			// The defaulted location is used so a workflow with no explicit location is still
			// counted on its default nodeset.
			WorkflowLocation wl = cfg.getDefaultedWorkflowLocation(wf.getName(), wf.getWorkflowUse()); 

			// check all components of this workflow for validity
			for (ConfigurationReference ref : wf.getReferences()) {
				// Subflow references name workflows, not components, so they have no implementing
				// class to count.
				if (ref.getType() == StageType.SUBFLOW) {
					// subflows are not counted as components
					continue;
				}
				Component cc = cfg.getComponentPalette().getInstance(ref.getName());
				// count this component's class on every node the workflow is located on
				for (Node nd : wl.getNodeSet()) {
					if (!classCount.containsKey(nd)) {
						classCount.put(nd, new ValueCounter<String>());
					}
					// One count is added per reference, so the same class used twice in one
					// workflow counts as 2 on every node of that workflow.
					classCount.get(nd).increment(cc.getImplementingClassName());
				}
				
				// a workflow running on multiple nodes must not contain a single-instance-per-cluster component
				if (wl.getNodeSet().size() > 1 ) {
					
					// check cc.getImplementingClassName()) against the cluster-wide SingleInstance annotation
					SingleInstanceLevel siLevel = SingleInstanceLevel.fromClassName(cc.getImplementingClassName());
					switch (siLevel) {
					// The throw ends the case, so there is no fall-through into the cases below.
					case singleInstancePerCluster:
						// configured on more than one node for the workflow, but is marked SingleInstance
						throw new BradatoException(ConfigurationError.INVALID_CONFIGURATION,
								"Workflow %s, configured to run on multiple nodes (%s) contains SingleInstance component %s of class %s.  Either the workflow must run on a single node or the stage must be removed",
								wf.getName(),
								StringUtils.join(wl.getNodeSet(), ", "), ref.getName(), cc.getImplementingClassName());
					case none:
					case singleInstancePerNamedComponent:
					case singleInstancePerNode:
						break;
					}
				}
			}			
		}
		
		// count the services of the admin workflow
		for (String serviceName : cfg.getAdminWorkflow().getComponentNames()) {
			NodeSet ns = cfg.getDefaultedServiceLocation(serviceName).getNodeSet();
			Component cc = cfg.getService(serviceName);
			for (Node nd : ns) {
				if (!classCount.containsKey(nd)) {
					classCount.put(nd, new ValueCounter<String>());
				}
				classCount.get(nd).increment(cc.getImplementingClassName());
			}
			
			if (ns.size() > 1 ) {
				
				// check cc.getImplementingClassName()) against the cluster-wide SingleInstance annotation
				SingleInstanceLevel siLevel = SingleInstanceLevel.fromClassName(cc.getImplementingClassName());
				switch (siLevel) {
				case singleInstancePerCluster:
					// configured on more than one node for the service, but is marked SingleInstance
					throw new BradatoException(ConfigurationError.INVALID_CONFIGURATION,
							"Service %s is configured to run on nodeset (%s) which has multiple nodes but is a SingleInstance component of type %s.  Either the service must run on a single node or the service must be removed",
							cc.getName(), 
							ns.getName(), cc.getImplementingClassName());
				case none:
				case singleInstancePerNamedComponent:
				case singleInstancePerNode:
					break; // these are fine
				}
			}
		}
		
		// a class marked single instance per cluster may be placed on only one node of the cluster
		ValueCounter<String> nodesPerClass = new ValueCounter<String>();
		for (ValueCounter<String> counts : classCount.values()) {
			for (String k : counts.keySet()) {
				nodesPerClass.increment(k);
			}
		}
		for (String k : nodesPerClass.keySet()) {
			if (nodesPerClass.getCount(k) > 1
					&& SingleInstanceLevel.fromClassName(k) == SingleInstanceLevel.singleInstancePerCluster) {
				throw new BradatoException(ConfigurationError.INVALID_CONFIGURATION,
						"Component class %s is used on %d nodes, it is allowed only once per cluster", k,
						nodesPerClass.getCount(k));
			}
		}
		
		// a class marked single instance per node or per cluster may be used only once on any given node
		for (Map.Entry<Node,ValueCounter<String>> entry : classCount.entrySet()) {
			// ensure that this entry has no count on it greater than 1
			for (String k : entry.getValue().keySet()) {
				if (entry.getValue().getCount(k) > 1) {
					// The annotation is looked up only for classes used more than once, which
					// keeps class loading off the common path.
					SingleInstanceLevel siLevel = SingleInstanceLevel.fromClassName(k);
					switch (siLevel) {
					// A per-cluster class is also limited to one use per node; across nodes it is
					// checked by the multi-node checks above.
					case singleInstancePerCluster:
					// Two workflows sharing a node that each use the same per-node class give a
					// count of 2 and fail here.
					case singleInstancePerNode:
						throw new BradatoException(ConfigurationError.INVALID_CONFIGURATION,
								"Component class %s is used %d times on node %s, it allowed only once per node", k,
								entry.getValue().getCount(k), entry.getKey() );

					case none:
					// Per-named-component classes may appear many times on a node; this check does
					// not limit them.
					case singleInstancePerNamedComponent:
						break;
					}
					
				}
			}
		}
	}
}
