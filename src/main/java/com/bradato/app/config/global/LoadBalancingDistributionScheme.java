package com.bradato.app.config.global;

import com.bradato.app.config.Workflow;
import com.bradato.platform.transport.NodeTransport;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.esb.PlatformMessage;
import com.bradato.sdk.search.QueryRequest;
import com.bradato.sdk.search.QueryResponse;
import com.bradato.util.ObjectUtils;

import java.util.Map;

/**
 * A naive load balancing distribution strategy for distributing messages to multiple destinations
 * hosting the same workflow.
 * 
 *
 */
public class LoadBalancingDistributionScheme implements WorkflowDistributionScheme {
    
	@Override
	public Distributor createDistributor(WorkflowLocation wfloc) throws BradatoException {
		
		final String lbUri = getLbUri(wfloc.getName());
		final String nodeUri = NodeTransport.convertToNodeTransport(wfloc.getName());
		
		return new Distributor(){

			@Override
			public String reroute(int numFails, PlatformMessage failedMessage) {
				// No failover: Distribute rethrows the transport error on the first failure.
				return null;
			}

			@Override
			public Map<String, PlatformMessage> route(PlatformMessage msg) {				
				if (msg instanceof QueryResponse) {
					return ObjectUtils.newMap(nodeUri, msg);
				} else if (msg instanceof QueryRequest) {
					return ObjectUtils.newMap(nodeUri, msg);
				}
				return ObjectUtils.newMap(lbUri, msg);
			}};
			
	}

	@Override
	public Joiner createJoiner(WorkflowLocation wfloc) throws BradatoException {
		
		return new Joiner() {

			@Override
			public boolean shouldDrop(PlatformMessage pm) {
				return false;
			}

			@Override
			public boolean shouldNotifyOfDrop(PlatformMessage pm) {
				return false;
			}
		};
	}
	
	private String getLbUri(String wfName) {
		if (wfName.startsWith("lb://")) {
			return wfName;
		}
		return "lb://" + wfName;		
	}

	public String getDistributorSendUri(Workflow wf, String distributorName, Node curnode) {
		return getLbUri(wf.getName());
	}

	@Override
	public String getDistributorReceiveUri(Workflow wf, String distributorName, Node curnode) {
		// Receiving uses the node URI for the workflow, while sending uses the lb URI from
		// getDistributorSendUri.
		return "node://"+wf.getName();
	}

	@Override
	public String getJoinerReceiveUri(Workflow wf, String joinerName, Node curnode) {
		return "node://"+Workflow.qualifiedName(wf.getName(), joinerName);
	}

	@Override
	public String getJoinerSendUri(Workflow wf, String joinerName, Node curnode) {
		// Joiners send and receive on the same node URI.
		return getJoinerReceiveUri(wf, joinerName, curnode);
	}

	
}
