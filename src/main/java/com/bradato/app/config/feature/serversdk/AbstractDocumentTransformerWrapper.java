/*
 * Adapts a BaseDocumentTransformer stage to the platform's single-document transformer component.
 * setStage stores the stage, casts it to the subclass's transformer type and builds a
 * LifecycleHelper. The startup, start, stop and all-started callbacks forward to that helper, so
 * setStage must run before any of them. Documents enter through the final processDocument, which
 * calls the subclass's processSingleDocument and tags the document with an error before rethrowing
 * a BradatoException or RuntimeException. CGI requests, bulk updates, non-document messages,
 * handled modes and timeouts go to the stage when it implements the matching interface, and fall
 * back to the inherited behaviour otherwise.
 */
package com.bradato.app.config.feature.serversdk;

import com.bradato.platform.PlatformLevelProperty;
import com.bradato.platform.transformer.ingest.AbstractSingleDocumentTransformer;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.esb.CgiRequest;
import com.bradato.sdk.esb.MessageList;
import com.bradato.sdk.esb.PlatformMessage;
import com.bradato.sdk.ingest.BulkUpdate;
import com.bradato.sdk.ingest.DocumentMode;
import com.bradato.sdk.ingest.IndexMessage;
import com.bradato.sdk.ingest.IngestDocument;
import com.bradato.sdk.server.component.CgiRequestProcessor;
import com.bradato.sdk.server.component.IndexMessageHandler;
import com.bradato.sdk.server.component.ingest.BaseDocumentTransformer;
import com.bradato.sdk.server.component.ingest.HandlesDocumentTimeout;
import com.bradato.sdk.server.component.ingest.HandlesSpecificDocumentModes;
import com.bradato.sdk.server.component.ingest.ProcessingFeedbackDocumentTagger;

import java.util.Set;

/**
 * Base class for wrappers that wrap subclasses of DocumentTransformer.
 */
public abstract class AbstractDocumentTransformerWrapper<T extends BaseDocumentTransformer>
		extends AbstractSingleDocumentTransformer implements StageWrapper<BaseDocumentTransformer> {

	/**
	 * The wrapped stage. It is null until setStage is called, and every forwarding method below
	 * reads it.
	 */
	private BaseDocumentTransformer stage = null;
	/**
	 * Created anew in setStage for each distinct stage. The lifecycle callbacks dereference it, so
	 * they need setStage to have run first.
	 */
	private LifecycleHelper helper;
	/**
	 * The same object as stage, held under the subclass's transformer type so that getTransformer
	 * needs no cast.
	 */
	private T trans;

	@Override
	public void setStage(BaseDocumentTransformer newStage) {
		// Passing the stage already held returns early, so the existing LifecycleHelper is kept
		// rather than replaced.
		if(this.stage==newStage){
			return;
		}
		this.stage = newStage;
		helper = new LifecycleHelper(this.stage);
		// The cast is unchecked because of erasure, so a stage of the wrong type is not caught
		// here; the failure appears where a subclass uses the result of getTransformer as its
		// concrete type.
		@SuppressWarnings("unchecked")
		T transformer = (T)newStage;
		trans = transformer;
	}

	protected T getTransformer(){
		return trans;
	}

	@Override
	public BaseDocumentTransformer getStage() {
		return stage;
	}

	@Override public void afterAieStarted()  throws BradatoException {
		helper.afterLocalNodeStartup();
	}

	@Override
	public void startComponent() throws BradatoException {
		// The platform component starts before the helper, and stopComponent reverses this by
		// stopping the helper before the platform component.
		super.startComponent();
		helper.startComponent(this);
	}

	@Override
	public void stopComponent() throws BradatoException {
		helper.stopComponent();
		super.stopComponent();
	}

	@Override public void allLocalInstancesStarted() throws BradatoException {
		helper.allStarted();
	}

	/**
	 * Subclasses must not override this method, they should instead override processSingle document.  This version wraps
	 * calls within processingFeedbackDocumentTagger.
	 */
	 @Override
	public final void processDocument(IngestDocument doc) throws BradatoException {
		try{
			processSingleDocument(doc);
		}catch(BradatoException | RuntimeException e){
			// The tag is added before rethrowing, so the document carries the failure whatever the
			// caller does with the exception. processSingleDocument declares only
			// BradatoException, so no other checked exception can reach here.
			getProcessingFeedbackDocumentTagger().tag(getQualifiedComponentName(), ProcessingFeedbackDocumentTagger.ProcessingResultLevel.ERROR, doc, e, "Uncaught exception processing document");
			throw e;
		}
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
		// The stage consumes the bulk update itself, and the reply is a MessageList wrapping that
		// same message under its client id.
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

	/**
	 * Package-private, so only wrappers in this package can supply the per-document step that
	 * processDocument wraps.
	 */
	abstract void processSingleDocument(IngestDocument doc)  throws BradatoException;

	/**
	 * This setter and the three after it are overridden only to add PlatformLevelProperty; each
	 * value goes straight to the inherited setter.
	 */
	@Override
	@PlatformLevelProperty
	public void setDocumentTimeout(long value) {
		super.setDocumentTimeout(value);
	}

	@Override
	@PlatformLevelProperty
	public void setGenerateMessageResultsOnOk(boolean generateMessageResultsOnOk) {
		super.setGenerateMessageResultsOnOk(generateMessageResultsOnOk);
	}

	@Override
	@PlatformLevelProperty
	public void setDropDocumentOnException(boolean dropDocumentOnException) {
		super.setDropDocumentOnException(dropDocumentOnException);
	}

	@Override
	@PlatformLevelProperty
	public void setGenerateSystemEventOnDocumentTimeout(boolean generateSystemEventOnDocumentTimeout) {
		super.setGenerateSystemEventOnDocumentTimeout(generateSystemEventOnDocumentTimeout);
	}
	@Override
	public Set<DocumentMode> getHandledModes(){
		// Lets the stage narrow the set of document modes it handles; without that interface the
		// inherited set applies.
		if(stage instanceof HandlesSpecificDocumentModes){
			return ((HandlesSpecificDocumentModes)stage).getHandledDocumentModes();
		}else{
			return super.getHandledModes();
		}
	}

	@Override
	protected void handleDocumentTimeout(IngestDocument doc, long time, Exception e, boolean allowTimeout) {
		// The stage's own timeout handling runs first, and the inherited handling always runs
		// after it. allowTimeout is passed only to the inherited call.
		if(stage instanceof HandlesDocumentTimeout){
			((HandlesDocumentTimeout)stage).handleDocumentTimeout(doc, time, e);
		}
		super.handleDocumentTimeout(doc, time, e, allowTimeout);
	}

}
