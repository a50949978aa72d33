/*
 * Lets a FieldValueModifyingTransformer change field values in place. processSingleDocument
 * records the document in a thread-local, runs TransformerUtils.modifyFieldValues over the
 * transformer's input with this wrapper as the FieldValueModifier, and clears the thread-local in
 * a finally block. modifyFieldValue uses that document to tag failures instead of letting them
 * propagate.
 */
package com.bradato.app.config.feature.serversdk;

import com.bradato.platform.transformer.ingest.util.TransformerUtils;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.ingest.IngestDocument;
import com.bradato.sdk.ingest.IngestFieldValue;
import com.bradato.sdk.server.component.ingest.FieldValueModifyingTransformer;
import com.bradato.sdk.server.component.ingest.ProcessingFeedbackDocumentTagger;
import com.bradato.sdk.util.FieldValueModifier;

/**
 * Wrapper for FieldValueModifyingTransformer instances.
 */
public class FieldValueModifyingTransformerWrapper
		extends AbstractDocumentTransformerWrapper<FieldValueModifyingTransformer>
		implements FieldValueModifier {

	/**
	 * Per-thread, so documents processed on different threads each tag their own document. It is
	 * set to null rather than removed afterwards.
	 */
	private ThreadLocal<IngestDocument> currentDoc = new ThreadLocal<>();

	@Override
	public void processSingleDocument(IngestDocument doc)  throws BradatoException {
		try{
			currentDoc.set(doc);
			TransformerUtils.modifyFieldValues(doc, this.getTransformer().getInput(), this);
		}finally{
			currentDoc.set(null);
		}
	}

	@Override
	public void modifyFieldValue(String name, IngestFieldValue value) {
		try{
			getTransformer().modifyFieldValue(name, value);
		}catch(BradatoException | RuntimeException e){
			// The exception is swallowed after tagging, so it does not leave this method.
			getProcessingFeedbackDocumentTagger().tag(getQualifiedComponentName(), ProcessingFeedbackDocumentTagger.ProcessingResultLevel.ERROR, currentDoc.get(), e, "Uncaught exception processing document");
		}
	}

}
