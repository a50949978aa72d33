/*
 * Collects the processing outcome of one ingest document during indexing. A ProcessingResult
 * records not-handled, failed and warning states. An IngestDocument under the same id gathers
 * feedback fields. When both a document and a tagger are given, the constructor moves the four
 * processing.feedback fields out of the incoming document into that feedback document. warn then
 * tags later warnings into the same feedback document, creating it if needed. The no-argument form
 * uses component "BulkUpdate" with no tagger or document, so getFeedbackFields stays null and
 * warnings reach only the result.
 */
package com.bradato.lucene.index.document;

import com.bradato.platform.engine.BradatoEngine;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.BradatoThrowable;
import com.bradato.sdk.error.ErrorCode;
import com.bradato.sdk.esb.ProcessingResult;
import com.bradato.sdk.ingest.IngestDocument;
import com.bradato.sdk.ingest.IngestField;
import com.bradato.sdk.server.component.ingest.ProcessingFeedbackDocumentTagger;
import com.bradato.util.BradatoLogger;

public class DocumentFeedback {

    private static final BradatoLogger log = BradatoLogger.getLogger(BradatoEngine.class);

    private final String component;
    private final ProcessingResult result;
    private final ProcessingFeedbackDocumentTagger tagger;
    private final String docId;

    /** The extracted feedback from the document and errors during indexing. */
    private IngestDocument feedback = null;

    /**
     * Fields moved out of the incoming document, copied into the feedback document in this order.
     */
    private static final String[] FIELD_NAMES = new String[] { "processing.feedback.component",
            "processing.feedback.level", "processing.feedback.code",
            "processing.feedback.message" };

    public DocumentFeedback() {
        this("BulkUpdate", null, null);
    }

    public DocumentFeedback(String component, ProcessingFeedbackDocumentTagger tagger, IngestDocument doc) {
        this.component = component;
        this.tagger = tagger;
        this.docId = doc != null ? doc.getId() : null;

        this.result = new ProcessingResult(null, component);
        this.result.setCurrentDocument(doc);

        // Extract the feedback fields from the document and create
        // an IngestDocument to hold any errors encountered during indexing.
        if (doc != null && tagger != null) {
            for (String name : FIELD_NAMES) {
                IngestField field = doc.getField(name);
                if (field != null) {
                    // Removing the field means the document no longer carries it; from here on it
                    // lives only in the feedback document.
                    doc.removeField(name);
                    // Created only when at least one feedback field is present, so feedback stays
                    // null for documents without any.
                    if (this.feedback == null) {
                        this.feedback = new IngestDocument(this.docId);
                    }
                    this.feedback.setField(field);
                }
            }
        }
    }

    public void notHandled() {
        this.result.notHandled((IngestDocument) null);
    }

    /**
     * A BradatoThrowable is recorded with its own error code and also logged. Any other exception
     * is recorded without a code and is not logged here.
     */
    public void fail(Exception e) {
        if (e instanceof BradatoThrowable) {
            ErrorCode code = ((BradatoThrowable) e).getErrorCode();
            this.result.fail((IngestDocument) null, code, e);
            log.error(code, e, e.getMessage());
        } else {
            this.result.fail((IngestDocument) null, e);
        }
    }

    /**
     * A null exception is ignored. Without a tagger the warning reaches only the result. With one,
     * it is also tagged at WARN level under this component, using the exception's original
     * message.
     */
    public void warn(BradatoException e) {
        if (e != null) {
            this.result.warn((IngestDocument) null, e);
            if (tagger != null) {
                if (this.feedback == null) {
                    this.feedback = new IngestDocument(this.docId);
                }
                tagger.tag(component, ProcessingFeedbackDocumentTagger.ProcessingResultLevel.WARN, this.feedback, e, e.getOriginalMessage());
            }
        }
    }

    public ProcessingResult getProcessingResult() {
        return this.result;
    }

    public IngestDocument getFeedbackFields() {
        return this.feedback;
    }

}
