package com.bradato.app.config.global;

import com.bradato.app.config.Workflow;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.BradatoRuntimeException;
import com.bradato.sdk.error.PlatformError;
import com.bradato.sdk.esb.PlatformMessage;

import java.util.HashMap;
import java.util.Map;

/**
 * A distribution strategy in which many endpoints send to a single endpoint.
 * 
 *
 */
public class ManyToOneDistributionScheme implements WorkflowDistributionScheme {

	@Override
	public Distributor createDistributor(final WorkflowLocation wfloc) throws BradatoException {
		
		return new Distributor() {
			// One map per Distributor, cleared and refilled by each route call, so a returned map
			// is only valid until the next call on the same Distributor.
			private final Map<String,PlatformMessage> routeMap = new HashMap<String,PlatformMessage>();
			
			@Override
			public Map<String, PlatformMessage> route(PlatformMessage msg) {
				this.routeMap.clear();
				this.routeMap.put(String.format("node://%s", wfloc.getWorkflowName()), msg);
				return this.routeMap;
			}

			@Override
			public String reroute(int numFails, PlatformMessage failedMessage) {
				// Distribute calls this after a TransportException, so with this scheme the first
				// send failure ends handleMessage with this runtime exception.
				throw new BradatoRuntimeException(PlatformError.CODE_ERROR, "Failover routing not supported");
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
	
	@Override
	public String getDistributorReceiveUri(Workflow wf, String distributorName, Node curnode) {
		return "node://"+wf.getQualifiedName(wf.get(distributorName));
	}
	
	public String getDistributorSendUri(Workflow wf, String distributorName, Node curnode) {
		return getDistributorReceiveUri(wf, distributorName, curnode);
	}

	@Override
	public String getJoinerReceiveUri(Workflow wf, String joinerName, Node curnode) {
		return "node://"+Workflow.qualifiedName(wf.getName(), joinerName);
	}

	@Override
	public String getJoinerSendUri(Workflow wf, String joinerName, Node curnode) {
		return getJoinerReceiveUri(wf, joinerName, curnode);
		
	}
}
