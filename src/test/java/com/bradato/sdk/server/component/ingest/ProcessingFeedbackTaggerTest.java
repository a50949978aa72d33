/*
 * Tests that the default tagger writes an error's component, level, error code and formatted
 * message into processing.feedback fields of the document. A DEBUG tag applied afterwards adds no
 * second level value.
 */
package com.bradato.sdk.server.component.ingest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.bradato.app.config.feature.serversdk.DefaultProcessingFeedbackDocumentTagger;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.error.IndexWorkflowError;
import com.bradato.sdk.ingest.IngestDocument;

import org.junit.Test;

public class ProcessingFeedbackTaggerTest {

    @Test
    public void errorsAreTaggedOnTheDocumentAndDebugNotesOnlyWhenAsked() {
        DefaultProcessingFeedbackDocumentTagger tagger = new DefaultProcessingFeedbackDocumentTagger();
        IngestDocument doc = new IngestDocument("1");
        BradatoException e = new BradatoException(IndexWorkflowError.DOCUMENT_ERROR, "broken");
        // The message is built from the format "field %s" with the argument "title", and the code
        // comes from the exception's error code.
        tagger.tag("wf.stage", ProcessingFeedbackDocumentTagger.ProcessingResultLevel.ERROR, doc, e, "field %s", "title");
        tagger.tag("wf.stage", ProcessingFeedbackDocumentTagger.ProcessingResultLevel.DEBUG, doc, null, "note");

        assertEquals("wf.stage", doc.getFirstValue("processing.feedback.component").stringValue());
        assertEquals("ERROR", doc.getFirstValue("processing.feedback.level").stringValue());
        assertEquals(IndexWorkflowError.DOCUMENT_ERROR.toString(), doc.getFirstValue("processing.feedback.code").stringValue());
        assertEquals("field title", doc.getFirstValue("processing.feedback.message").stringValue());
        // Only one level value exists, so the DEBUG call added nothing to this field.
        assertEquals(1, doc.getField("processing.feedback.level").size());
        // A field that is absent gives null rather than throwing.
        assertNull(doc.getFirstValue("missing"));
    }
}
