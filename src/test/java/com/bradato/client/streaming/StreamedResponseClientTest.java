/*
 * Writes streamed query responses with HttpQueryResponseStream into a byte buffer and reads them
 * back with StreamedResponseClient, checking order, pings, skipping and error frames. Each section
 * is opened with initStream, and a section the caller stops reading early is passed over by the
 * next initStream or read. The same StreamRequestInfo is handed to both writer and reader. Further
 * tests check that document serializers consume exactly their own bytes and that object
 * deserialization refuses a java.io.File.
 */
package com.bradato.client.streaming;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bradato.platform.streaming.HttpQueryResponseStream;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.BradatoRuntimeException;
import com.bradato.sdk.client.streaming.StreamingFacetResponse;
import com.bradato.sdk.error.SearchEngineError;
import com.bradato.sdk.ingest.IngestDocument;
import com.bradato.sdk.search.QueryRequest;
import com.bradato.sdk.search.QueryResponse;
import com.bradato.sdk.search.SearchDocument;
import com.bradato.sdk.search.facet.FacetBucket;
import com.bradato.sdk.search.facet.FacetResponse;
import com.bradato.sdk.search.facet.TermFacetBucket;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InvalidClassException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

/**
 * A streamed response written as the engines and nodes write it, read back by the client.
 */
public class StreamedResponseClientTest {

    /**
     * Builds the settings shared by writer and reader, with full document mode and the keep-alive
     * property set to 1. It asserts the request is recognised as a stream request before wrapping
     * it.
     */
    private static StreamRequestInfo info() {
        QueryRequest request = new QueryRequest("*:*");
        request.setProperty(StreamRequestInfo.PROP_DOCUMENT_MODE, "FULL");
        request.setProperty(StreamRequestInfo.PROP_KEEP_ALIVE, "1");
        assertTrue(StreamRequestInfo.messageContainsStreamRequest(request));
        return new StreamRequestInfo(request);
    }

    @Test
    public void readsDocumentsFacetsAndResponseInOrder() throws Exception {
        StreamRequestInfo info = info();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        HttpQueryResponseStream out = new HttpQueryResponseStream(info);
        out.connect(bytes);
        out.startDocuments();
        out.writeResponseDocument(new SearchDocument("d1"));
        // Writes a keep-alive between d1 and d2, which the reader reports through the ping handler
        // rather than as a document.
        out.keepAlive(true);
        out.writeResponseDocument(new SearchDocument("d2"));
        out.writeResponseDocument(new SearchDocument("d3"));
        out.endDocuments();
        out.startFacet(new FacetResponse("color"));
        out.writeFacetBucket(new TermFacetBucket("red", 2));
        out.writeFacetBucket(new TermFacetBucket("blue", 1));
        // The size facet's bucket is written but never read below, so the test also covers
        // skipping unread buckets before the query response.
        out.startFacet(new FacetResponse("size"));
        out.writeFacetBucket(new TermFacetBucket("xl", 5));
        QueryResponse response = new QueryResponse(new QueryRequest("*:*"));
        response.setProperty("marker", "end");
        out.writeQueryResponse(response);

        StreamedResponseClient client = new StreamedResponseClient(info, new ByteArrayInputStream(bytes.toByteArray()));
        final AtomicInteger pings = new AtomicInteger();
        client.setPingHandler(new StreamedResponseClient.PingHandler() {
            @Override
            public void handlePing() {
                pings.incrementAndGet();
            }
        });
        // Opens the documents section; the loop below stops after d1 and d2, so d3 is left unread.
        client.initStream();
        List<String> ids = new ArrayList<String>();
        for (SearchDocument doc : client.getDocuments()) {
            ids.add(doc.getId());
            if (ids.size() == 2) {
                break;
            }
        }
        assertEquals(2, ids.size());
        // There is exactly one ping, because the keep-alive was read on the way to d2 and reading
        // stopped before anything later.
        assertEquals(1, pings.get());
        // the rest of the documents is skipped
        client.initStream();
        List<String> facets = new ArrayList<String>();
        for (StreamingFacetResponse facet : client.getFacets()) {
            StringBuilder sb = new StringBuilder(facet.getFacetResponse().getName());
            if (facet.getFacetResponse().getName().equals("color")) {
                // Only color's buckets are iterated, while for size just the name is recorded,
                // which gives "[color red=2 blue=1, size]".
                for (FacetBucket bucket : facet) {
                    sb.append(' ').append(((TermFacetBucket) bucket).getValue()).append('=').append(bucket.getCount());
                }
            }
            facets.add(sb.toString());
        }
        assertEquals("[color red=2 blue=1, size]", facets.toString());
        // The query response still arrives after the unread xl bucket, so the reader skipped past
        // it.
        assertEquals("end", client.getQueryResponse().getProperty("marker"));
    }

    @Test
    public void anExceptionOnTheStreamIsThrown() throws Exception {
        StreamRequestInfo info = info();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        HttpQueryResponseStream out = new HttpQueryResponseStream(info);
        out.connect(bytes);
        out.startDocuments();
        // An exception frame sits where the first document would be.
        out.writeException(new BradatoException(SearchEngineError.SEARCH_ERROR, "engine failed"));
        StreamedResponseClient client = new StreamedResponseClient(info, new ByteArrayInputStream(bytes.toByteArray()));
        client.initStream();
        try {
            // hasNext reads the next frame, so the exception comes out as a runtime exception that
            // carries the original error code, not as an end of documents.
            client.getDocuments().iterator().hasNext();
            fail("exception frame ignored");
        } catch (BradatoRuntimeException e) {
            assertEquals(SearchEngineError.SEARCH_ERROR, e.getBradatoException().getErrorCode());
        }
    }

    @Test
    public void documentsAreReadOneByOneFromAContinuingStream() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        DocumentSerializer serializer = new DocumentSerializer();
        IngestDocument doc = new IngestDocument("a");
        doc.setField("title", "one");
        serializer.writeIngestDocument(data, doc);
        // A plain int sits between two documents, so each read must stop at its own document's
        // last byte or 42 would not come next.
        data.writeInt(42);
        serializer.writeIngestDocument(data, new IngestDocument("b"));
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        assertEquals("one", serializer.readIngestDocument(in).getField("title").getValue(0).getValue());
        assertEquals(42, in.readInt());
        assertEquals("b", serializer.readIngestDocument(in).getId());
        // A result of -1 shows the second read took the rest of the stream and nothing beyond it.
        assertEquals(-1, in.read());
        try {
            // These bytes end before a full document. The read must fail with an IOException other
            // than StreamClosedException, so a cut-off document is told apart from a closed
            // stream.
            new SearchDocumentSerializer().read(new ByteArrayInputStream(new byte[] { 0, 0, 0, 9, 1 }));
            fail("truncated document read");
        } catch (IOException expected) {
            assertFalse(expected instanceof StreamClosedException);
        }
    }

    @Test
    public void aFrameOfAClassThePlatformDoesNotSendIsRefused() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Serializes a java.io.File, a class the platform does not send, and expects
        // deserialization to refuse it and name the class in the message.
        ObjectOutputSerializer.getInstance().serialize(new File("data"), bytes);
        try {
            ObjectOutputSerializer.getInstance().deserialize(new ByteArrayInputStream(bytes.toByteArray()));
            fail("read a file from a stream");
        } catch (InvalidClassException expected) {
            assertTrue(expected.getMessage().contains("java.io.File"));
        }
    }
}
