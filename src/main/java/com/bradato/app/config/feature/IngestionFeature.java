/*
 * Adds the ingestion services and the sink workflow to a configuration. modify() first looks up
 * the connector client and ingest client node sets and fails before any change if either is
 * missing. It then registers a message forwarding service on the first set and an ingest service
 * on the second, each reachable under several node URIs. It also sets the running connector limit
 * and creates a sink workflow on the current node's node set with a content store cleaner as its
 * first stage. For fault tolerant configurations with an application context, it adds a fault
 * tolerant service on the ingest client set.
 */
package com.bradato.app.config.feature;

import com.bradato.admin.api.model.config.StageType;
import com.bradato.app.config.Component;
import com.bradato.app.config.Configuration;
import com.bradato.app.config.ConfigurationUtils;
import com.bradato.app.config.Workflow;
import com.bradato.app.config.global.Node;
import com.bradato.app.config.global.NodeSet;
import com.bradato.app.config.global.ServiceLocation;
import com.bradato.app.config.global.WorkflowLocation;
import com.bradato.configuration.features.core.Ingestion;
import com.bradato.platform.service.FaultTolerantService;
import com.bradato.platform.service.IngestService;
import com.bradato.platform.service.MessageForwardingService;
import com.bradato.platform.transformer.ingest.Sink;
import com.bradato.platform.transformer.ingest.document.CleanContentStore;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.error.ConfigurationError;
import com.bradato.sdk.server.component.Stage;
import com.bradato.util.BradatoLogger;

@FeatureManagedComponents({
	IngestService.class,
	MessageForwardingService.class,
	Sink.class
})
public class IngestionFeature implements ConfigurationModifier<Ingestion> {

	private static final String CONTENT_STORE_CLEANER = "contentStoreCleaner";

	public static final String CONNECTOR_SERVICE = "connectorService";

	private static final BradatoLogger log = BradatoLogger.getLogger(IngestionFeature.class);
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public void modify(Ingestion sf, Configuration cfg, Node currentNode) throws BradatoException {
		
		NodeSet ccNs = cfg.getTopology().getNodeSet(sf.getConnectorClientNodeset());
		if (ccNs == null) {
			throw new BradatoException(ConfigurationError.NODESET_DOES_NOT_EXIST, "connectorClientNodeSet %s does not exist", sf.getConnectorClientNodeset());
		}
		
		NodeSet icNs = cfg.getTopology().getNodeSet(sf.getIngestClientNodeset());
		if (icNs == null) {
			throw new BradatoException(ConfigurationError.NODESET_DOES_NOT_EXIST, "ingestClientNodeSet %s does not exist", sf.getIngestClientNodeset());
		}
		
		// The cast goes through the raw Class type so the service class can be passed as Class<?
		// extends Stage>.
		Component comp = cfg.addService("messageReceiver", (Class<? extends Stage>) (Class) MessageForwardingService.class);
		comp.addInputUri("node://messageReceiver");
		comp.addInputUri("node://message");
		
		cfg.getTopology().addServiceLocation(new ServiceLocation(comp.getName(), ccNs));
		log.info("Added message forwarding service", new Object[0]);
		
		Component comp2 = cfg.addService("documentReceiver", (Class<? extends Stage>) (Class) IngestService.class);
		comp2.addInputUri("node://documentReceiver");
		comp2.addInputUri("node://docReceiver");
		comp2.addInputUri("node://doc");
	
		cfg.getTopology().addServiceLocation(new ServiceLocation(comp2.getName(), icNs));
		log.debug("Added ingest service", new Object[0]);
		
		// Integer.parseInt throws NumberFormatException for a non numeric value, and by then both
		// services have already been added.
		cfg.setMaxConcurrentRunningConnectors(Integer.parseInt(sf.getMaxConcurrentRunningConnectors()));
		
		
		
		Workflow sinkWf = cfg.addWorkflow("sink");
		ConfigurationUtils.addDocumentTransformer(cfg, sinkWf, "sink", (Class<? extends Stage>) (Class) Sink.class);
		// The sink is placed on the node set named after the current node.
		cfg.getTopology().addWorkflowLocation(new WorkflowLocation("sink", null, cfg.getTopology().getNodeSet(currentNode.getName())));
		cfg.setSinkUri("sink");
		
		Component cleaner = cfg.addTemplate(CONTENT_STORE_CLEANER, CleanContentStore.class);
		// Inserted first, so the cleaner runs ahead of the sink transformer added above.
		sinkWf.insertFirst(cleaner.getName(), StageType.DOCUMENT_TRANSFORMER);
	
		if (cfg.isFaultTolerant() && cfg.getApplicationContext() != null) {
			Component ftservice = cfg.addService("ftService", (Class<? extends Stage>) (Class) FaultTolerantService.class);
			cfg.getTopology().addServiceLocation(new ServiceLocation(ftservice.getName(), icNs));
			
			log.info("Added fault tolerant service", new Object[0]);
		}
		
	}

	@Override
	public boolean isSingleton() {
		return true;
	}

}
