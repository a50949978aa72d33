/*
 * Merges streamed query results from one or more clients into one output. With a single client,
 * documents, facets and the query response pass straight through. With several, documents are
 * ordered by DocumentStreamQueue and cut to the request's offset and rows window, and facet
 * buckets are merged by FacetStreamQueue. The summary response sums counts and takes the maximum
 * score and timings. Document and facet merging writes to a QueryResponseStream; on
 * StreamClosedException it logs how far it got and rethrows.
 */
package com.bradato.platform.engine.query;

import com.bradato.client.streaming.StreamClosedException;
import com.bradato.client.streaming.StreamMode;
import com.bradato.client.streaming.StreamRequestInfo;
import com.bradato.client.streaming.StreamedResponseClient;
import com.bradato.platform.streaming.QueryResponseStream;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.client.streaming.StreamingFacetResponse;
import com.bradato.sdk.search.QueryFeedback;
import com.bradato.sdk.search.QueryRequest;
import com.bradato.sdk.search.QueryResponse;
import com.bradato.sdk.search.SearchDocument;
import com.bradato.sdk.search.SearchDocumentList;
import com.bradato.sdk.search.facet.FacetBucket;
import com.bradato.sdk.search.facet.FacetRequest;
import com.bradato.sdk.search.facet.FacetResponse;
import com.bradato.sdk.search.facet.FacetStatistics;
import com.bradato.sdk.util.BaseTypesMap;
import com.bradato.util.BradatoLogger;

import java.io.IOException;
import java.util.List;

/**
 * Utility class containing methods related to streaming query results.
 */
final class StreamUtils {

    /**
     * Used only to record, at debug level, how much was sent before a caller closed a stream.
     */
    private static final BradatoLogger log = BradatoLogger.getLogger(StreamUtils.class);

    private StreamUtils() { // utility class
        super();
    }

    /**
     * Takes documents from the input client's and writes them to the output stream.
     *
     * @param stream The output stream.
     * @param request The query request.
     * @param clients The input client's.
     * @throws IOException
     */
    public static void mergeDocuments(QueryResponseStream stream, QueryRequest request, StreamedResponseClient[] clients) throws IOException {
        StreamRequestInfo streamInfo = stream.getStreamRequest();
        StreamMode mode = streamInfo.getDocumentMode();
        // Counts documents actually written; it feeds only the closed-stream log message.
        long sentDocuments = 0;

        try {
            // No offset or rows window is applied in this branch; every document the client yields
            // is counted and, in ID or FULL mode, written.
            if (clients.length == 1) {
                // One stream response, just pass the documents along to the output stream
                stream.startDocuments();
                for (SearchDocument doc : clients[0].getDocuments()) {
                    if (mode == StreamMode.ID) {
                        stream.writeResponseDocumentId(doc.getId());
                    } else if (mode == StreamMode.FULL) {
                        // The merge sort key is stripped before output so it never reaches the
                        // caller; in the single-client path only FULL mode writes the full
                        // document.
                        doc.removeField("$streamsort");
                        stream.writeResponseDocument(doc);
                    }
                    sentDocuments++;
                }
            } else {
                // Multiple stream responses
                DocumentStreamQueue queue = new DocumentStreamQueue(request);

                // Populate the queue
                stream.startDocuments();
                int count = 0;
                for (int i = 0; i < clients.length; i++) {
                    // count tallies the clients whose add returned true; the merge loop below runs
                    // only if at least one did.
                    if (queue.add(clients[i].getDocuments())) {
                        count++;
                    }
                }

                if (count > 0) {
                    // Dequeue whatever is on the top of the queue and push out the stream;
                    // documents past the limit are still drained from the queue
                    long offset = request.getOffset();
                    // limit is an exclusive end position in merged order: offset 10 and rows 5
                    // give limit 15, so merged positions 10 to 14 are written.
                    long limit = offset + request.getRows();
                    long docOffset = 0;
                    SearchDocument doc;
                    // Each pass handles the current top document; pushDown advances the queue and
                    // ends the loop when it returns false.
                    do {
                        // Called for every dequeued document, including those skipped before the
                        // offset or drained after the limit.
                        stream.keepAlive(false);
                        doc = queue.top();
                        // Once docOffset reaches limit it stops growing, so later documents are
                        // only dequeued, not written.
                        if (docOffset < limit) {
                            if (docOffset >= offset) { // skip records with lower offsets
                                if (mode == StreamMode.ID) {
                                    stream.writeResponseDocumentId(doc.getId());
                                } else if (mode == StreamMode.FULL) {
                                    doc.removeField("$streamsort");
                                    stream.writeResponseDocument(doc);
                                }
                                // mode == NONE won't have any fields
                                sentDocuments++;
                            }
                            docOffset++;
                        }
                    } while (queue.pushDown());
                }
            }
        } catch (StreamClosedException e) {
            // Logging then rethrowing keeps the closure visible to the caller while recording
            // progress.
            log.debug("Client closed document stream after receiving %d documents", sentDocuments);
            throw e;
        }
    }

    /**
     * Takes facets from the input client's and writes them to the output stream.
     *
     * @param stream The output stream.
     * @param request The query request.
     * @param clients The input client's.
     * @throws IOException
     */
    public static void mergeFacets(QueryResponseStream stream, QueryRequest request, StreamedResponseClient[] clients) throws IOException {
        // Unlike the multi-client path, a closed stream here propagates without a log entry.
        if (clients.length == 1) {
            // Single response client
            StreamedResponseClient client = clients[0];
            for (StreamingFacetResponse facet : client.getFacets()) {
                stream.startFacet(facet.getFacetResponse());
                for (FacetBucket bucket : facet) {
                    stream.writeFacetBucket(bucket);
                }
            }
        } else {
            FacetStreamQueue queue = new FacetStreamQueue(request);
            try {
                for (StreamedResponseClient client : clients) {
                    queue.add(client.getFacets());
                }
                // consume writes the merged buckets; count() gives how many were written if the
                // stream closes midway.
                queue.consume(stream);
            } catch (StreamClosedException e) {
                log.debug("Client closed facet stream after receiving %d buckets", queue.count());
                throw e;
            }
        }
    }

    /**
     * With one client, that client's response is returned and the passed response is left
     * untouched; otherwise the passed response is filled in place and returned.
     */
    public static QueryResponse getQueryResponse(QueryResponse response, StreamedResponseClient[] clients) throws BradatoException, IOException {
        if (clients.length == 1) {
            return clients[0].getQueryResponse();
        }

        // The merged summary carries no documents, only aggregate counts, scores, timings,
        // feedback and facets.
        response.setDocuments(new SearchDocumentList(0));
        long searchTime = 0;
        long resultTime = 0;
        long highlightTime = 0;
        float maxScore = 0.0F;
        long totalRows = 0;

        List<FacetRequest> requests = response.getQueryRequest().getFacets();
        // One empty FacetResponse per requested facet, in request order, so client facets can be
        // merged by index.
        FacetResponse[] responses = new FacetResponse[requests.size()];
        for (int i = 0; i < responses.length; i++) {
            FacetRequest request = requests.get(i);
            responses[i] = new FacetResponse(request.getName());
            responses[i].setField(request.getField());
        }

        for (int i = 0; i < clients.length; i++) {
            StreamedResponseClient client = clients[i];
            QueryResponse r = client.getQueryResponse();
            // Row counts add up across clients (40 and 25 give 65), while score and times keep the
            // largest value seen.
            totalRows += r.getDocuments().getNumberFound();
            maxScore = Math.max(maxScore, r.getDocuments().getMaxScore());

            searchTime = Math.max(searchTime, r.getSearchTime());
            resultTime = Math.max(resultTime, r.getResultTime());
            highlightTime = Math.max(highlightTime, r.getHighlightTime());
            for (QueryFeedback feedback : r.getFeedback()) {
                response.addFeedback(feedback);
            }
            // Client facets are paired with requests by position; a null list from a client
            // contributes nothing.
            List<FacetResponse> facets = r.getFacets();
            if (facets != null) {
                for (int f = 0; f < facets.size(); f++) {
                    merge(responses[f], facets.get(f));
                }
            }
        }
        response.getDocuments().setNumberFound(totalRows);
        response.getDocuments().setMaxScore(maxScore);

        response.setSearchTime(searchTime);
        response.setResultTime(resultTime);
        response.setHighlightTime(highlightTime);

        response.setFacets(responses);

        return response;
    }

    /**
     * Folds one client's facet into the accumulator. The first non-null statistics object is
     * adopted and later ones are added into it. Totals are summed and facet time takes the
     * maximum. The display name from the last client wins. The first attribute map is adopted and
     * later maps overwrite matching keys.
     */
    private static void merge(FacetResponse response, FacetResponse facet) {
        if (facet != null) {
            FacetStatistics fstats = facet.getStatistics();
            if (fstats != null) {
                FacetStatistics rstats = response.getStatistics();
                if (rstats == null) {
                    response.setStatistics(fstats);
                } else {
                    // Merging the facet statistics
                    rstats.add(fstats);
                }
            }

            response.setDisplayName(facet.getDisplayName());
            response.setTotalCount(response.getTotalCount() + facet.getTotalCount());
            response.setFacetTime(Math.max(response.getFacetTime(), facet.getFacetTime()));

            BaseTypesMap<String,Object> attrs = facet.getAttributes();
            if (attrs != null) {
                if (response.getAttributes() == null) {
                    response.setAttributes(attrs);
                } else {
                    response.getAttributes().putAll(attrs);
                }
            }
        }
    }
}
