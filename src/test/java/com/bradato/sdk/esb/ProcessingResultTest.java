/*
 * Tests for ProcessingResult, which records an outcome entry per document and per message of a
 * processing step. Failing a whole list expands into one failure entry per document, and an entry
 * given no document falls back to the current document. Partial results merge into a total, and
 * error text gets its code as a prefix.
 */
package com.bradato.sdk.esb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.bradato.sdk.BradatoException;
import com.bradato.sdk.error.IndexEngineError;
import com.bradato.sdk.ingest.DocumentList;
import com.bradato.sdk.ingest.IngestDocument;

import java.util.UUID;

import org.junit.Test;

public class ProcessingResultTest {

    @Test
    public void failingAListFailsEachDocument() {
        // The list is built with the result's own client id, so both refer to the same client.
        ProcessingResult result = new ProcessingResult(UUID.randomUUID(), "dispatcher");
        DocumentList docs = new DocumentList(result.getClientId());
        docs.add(new IngestDocument("a"));
        docs.add(new IngestDocument("b"));
        // One exception fails both documents: the assertions expect two DocData entries in list
        // order, each with the exception's message and class name, while the message list stays
        // empty and the whole result counts as failed.
        result.fail(docs, new RuntimeException("boom"));

        assertEquals(2, result.getDocData().size());
        assertEquals("a", result.getDocData().get(0).docId);
        assertEquals(ProcessingResultCode.FAIL, result.getDocData().get(1).code);
        assertEquals("boom", result.getDocData().get(1).errorMessage);
        assertEquals(RuntimeException.class.getName(), result.getDocData().get(1).exceptionClass);
        assertTrue(result.getMsgData().isEmpty());
        assertTrue(result.isFailed());
    }

    @Test
    public void documentlessEntriesReferToTheCurrentDocumentAndCarryTheErrorCode() {
        ProcessingResult result = new ProcessingResult(null, "index");
        result.setCurrentDocument(new IngestDocument("current"));
        // The message is a format string with arguments, so the stored error message is the
        // formatted text "bad value", while the code travels separately in errorCode.
        BradatoException e = new BradatoException(IndexEngineError.ADD_FAILED, "bad %s", "value");
        // The cast picks the IngestDocument overload of warn; passing null makes the entry fall
        // back to the document set just before, so its docId is "current".
        result.warn((IngestDocument) null, e);
        ProcessingResult.DocData dd = result.getDocData().get(0);
        assertEquals("current", dd.docId);
        assertEquals(ProcessingResultCode.WARN, dd.code);
        assertEquals(IndexEngineError.ADD_FAILED, dd.errorCode);
        assertEquals("bad value", dd.errorMessage);
        // A warning alone does not mark the result failed.
        assertFalse(result.isFailed());
    }

    @Test
    public void mergeAddsTheEntriesOfPartialResults() {
        ProcessingResult total = new ProcessingResult(null, "dispatcher");
        ProcessingResult partial = new ProcessingResult(null, "engine");
        partial.completed(new IngestDocument("x"));
        partial.drop(new StringMessage("m"));
        // Merging copies the partial result's document and message entries into the total; merging
        // the total into itself afterwards leaves it at one document entry, as the next assertion
        // expects.
        total.merge(partial);
        total.merge(total);
        assertEquals(1, total.getDocData().size());
        assertEquals(ProcessingResultCode.COMPLETED, total.getDocData().get(0).code);
        assertEquals(ProcessingResultCode.DROP, total.getMsgData().get(0).code);
        // A message entry records the class name of the dropped message.
        assertEquals(StringMessage.class.getName(), total.getMsgData().get(0).messageClass);
    }

    @Test
    public void formatErrorPrefixesTheCode() {
        // With a code the text becomes "[code] message"; without one the message is returned as
        // is, and a null message with no code gives null.
        assertEquals("[" + IndexEngineError.ADD_FAILED + "] failed", ProcessingResult.formatError(IndexEngineError.ADD_FAILED, "failed"));
        assertEquals("plain", ProcessingResult.formatError(null, "plain"));
        assertNull(ProcessingResult.formatError(null, null));
    }
}
