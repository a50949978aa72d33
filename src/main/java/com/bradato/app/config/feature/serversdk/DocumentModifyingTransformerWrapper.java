/*
 * Adapts a DocumentModifyingTransformer, which works on the document in place and returns whether
 * processing should go on; on false, the document is dropped through the current platform
 * context's processing result.
 */
package com.bradato.app.config.feature.serversdk;

import com.bradato.platform.util.PlatformContext;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.ingest.IngestDocument;
import com.bradato.sdk.server.component.ingest.DocumentModifyingTransformer;

public class DocumentModifyingTransformerWrapper
		extends AbstractDocumentTransformerWrapper<DocumentModifyingTransformer> {
	@Override
	public void processSingleDocument(IngestDocument doc)  throws BradatoException {
		// An exception from the transformer propagates to the inherited processDocument, which
		// tags the document and rethrows.
		boolean continueProcessingDoc = getTransformer().processDocument(doc);
		if (! continueProcessingDoc) {
			// The transformer asked not to continue, so drop the document
			PlatformContext.get().getProcessingResult().drop(doc);
		}
	}

}
