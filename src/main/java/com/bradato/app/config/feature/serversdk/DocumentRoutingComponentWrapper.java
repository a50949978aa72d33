/*
 * Routes ingest documents through a DocumentRoutingComponent stage. getWorkflowQueue takes the
 * stage's routing key for a document and resolves it against the configured workflow map through
 * MessageRoutingComponentWrapper. setStage stores the stage and a fresh LifecycleHelper, which the
 * startup, start, stop and all-started callbacks forward to, so setStage has to run before them.
 * CGI requests, bulk updates and non-document messages go to the stage when it implements the
 * matching interface, and otherwise to the inherited handling.
 */
package com.bradato.app.config.feature.serversdk;

import com.bradato.platform.PlatformLevelProperty;
import com.bradato.platform.transformer.WorkflowQueueMap;
import com.bradato.platform.transformer.ingest.routing.SplitDocumentList;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.esb.CgiRequest;
import com.bradato.sdk.esb.MessageList;
import com.bradato.sdk.esb.PlatformMessage;
import com.bradato.sdk.esb.WorkflowQueue;
import com.bradato.sdk.ingest.BulkUpdate;
import com.bradato.sdk.ingest.IndexMessage;
import com.bradato.sdk.ingest.IngestDocument;
import com.bradato.sdk.server.component.CgiRequestProcessor;
import com.bradato.sdk.server.component.IndexMessageHandler;
import com.bradato.sdk.server.component.routing.DocumentRoutingComponent;

public class DocumentRoutingComponentWrapper extends SplitDocumentList implements StageWrapper<DocumentRoutingComponent> {

	private DocumentRoutingComponent stage = null;
	private LifecycleHelper helper;


	@Override public void afterAieStarted()  throws BradatoException {
		helper.afterLocalNodeStartup();
	}

	@Override
	public void setStage(DocumentRoutingComponent newStage) {
		// Unlike the transformer wrapper, setting the same stage again still replaces the helper.
		this.stage = newStage;
		helper = new LifecycleHelper(this.stage);
	}

	@Override
	public DocumentRoutingComponent getStage() {
		return stage;
	}

	@Override
	protected WorkflowQueue getWorkflowQueue(IngestDocument doc) {
		String ret = stage.getRoutingKey(doc);
		// workflowMap is the inherited field set through setWorkflowMap, so it must be configured
		// before any document is routed.
		return MessageRoutingComponentWrapper.getWorkflowQueue(ret, workflowMap);
	}


	@Override
	public void allLocalInstancesStarted() throws BradatoException {
		// The inherited all-started logic runs before the helper is notified.
		super.allLocalInstancesStarted();
		helper.allStarted();
	}

	@Override
	protected void stopComponent() throws BradatoException {
		// Here the platform component stops first and then the helper, the reverse of the order in
		// AbstractDocumentTransformerWrapper and GenericStageWrapper.
		super.stopComponent();
		helper.stopComponent();
	}

	@Override
	protected void startComponent() throws BradatoException {
		super.startComponent();
		helper.startComponent(this);
	}

	/**
	 * This setter and setRejoin are overridden only to mark them with PlatformLevelProperty.
	 */
	@Override
	@PlatformLevelProperty
	public void setWorkflowMap(WorkflowQueueMap workflowMap) {
		super.setWorkflowMap(workflowMap);
	}

	@Override
	@PlatformLevelProperty
	public void setRejoin(boolean rejoin) {
		super.setRejoin(rejoin);
	}
	@Override
	public PlatformMessage convertCgiRequest(CgiRequest cgi) throws BradatoException  {
		if(stage instanceof CgiRequestProcessor){
			CgiRequestProcessor crp = (CgiRequestProcessor)stage;
			return crp.handleCgiRequest(cgi);
		}

		return super.convertCgiRequest(cgi);
	}

	@Override
	public MessageList processBulkUpdate(BulkUpdate msg) throws BradatoException {
		// The stage handles the bulk update itself, and the reply is a MessageList of the same
		// message under its client id.
		if(stage instanceof IndexMessageHandler){
			@SuppressWarnings("resource")
			IndexMessageHandler imh = (IndexMessageHandler)stage;
			imh.handleIndexMessage(msg);
			return new MessageList(msg.getClientId(), msg);
		}
		return super.processBulkUpdate(msg);
	}

	@Override
	public MessageList handleNonDocumentMessage(IndexMessage msg) throws BradatoException {
		if(stage instanceof IndexMessageHandler){
			@SuppressWarnings("resource")
			IndexMessageHandler imh = (IndexMessageHandler)stage;
			imh.handleIndexMessage(msg);
			return new MessageList(msg.getClientId(), msg);
		}
		return super.handleNonDocumentMessage(msg);
	}

}
