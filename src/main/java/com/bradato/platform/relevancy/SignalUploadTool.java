package com.bradato.platform.relevancy;

import au.com.bytecode.opencsv.CSVReader;

import com.bradato.commandline.AbstractServiceFactoryTool;
import com.bradato.platform.engine.config.QueryDispatcherControl;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.client.SearchClient;
import com.bradato.sdk.client.SignalTrackingApi;
import com.bradato.sdk.error.RelevancyError;
import com.bradato.sdk.search.QueryRequest;
import com.bradato.sdk.search.QueryResponse;
import com.bradato.sdk.search.SearchDocument;
import com.bradato.sdk.search.query.BooleanNotQuery;
import com.bradato.sdk.search.query.BooleanOrQuery;
import com.bradato.sdk.search.query.PhraseQuery;
import com.bradato.sdk.search.query.QueryString;
import com.bradato.sdk.search.relevancy.RelevancyModel;
import com.bradato.sdk.search.relevancy.Signal;
import com.bradato.sdk.security.BradatoPrincipal;
import com.bradato.sdk.server.annotation.ConfigurationOption;
import com.bradato.service.ServiceFactory;
import com.bradato.util.BradatoLogger;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@ConfigurationOption(description = "Bulk upload signal data")
public class SignalUploadTool extends AbstractServiceFactoryTool {

    private static final String ANON = "Anonymous";

    /**
     * Every uploaded signal carries this principal, so uploaded signals can be told apart from the
     * zero-weight context signals, which use CONTEXT_USER.
     */
    private static final BradatoPrincipal SIGNAL_USER = new BradatoPrincipal(ANON, ANON, "SignalUpload", BradatoPrincipal.PrincipalType.USER);
    private static final BradatoPrincipal CONTEXT_USER = new BradatoPrincipal(ANON, ANON, "SignalContext", BradatoPrincipal.PrincipalType.USER);

    /**
     * Maximum number of pairs (query, doc_id, weight) to buffer in memory.
     */
    public static final int MAX_BUFFER_SIZE = 10000;
    /**
     * Maximum number of documents to filter on in a single search query.
     */
    public static final int MAX_DOCS_PER_QUERY = 100;

    private final BradatoLogger log = BradatoLogger.getLogger(getClass());

    private boolean replace = false;
    private String input;
    private String queryType = "simple";
    private String workflow = QueryDispatcherControl.DEFAULT_WORKFLOW;
    private List<String> relevancyModelNames = null;
    private String signalType = null;

    private boolean ttl = false;

    private int context = 0;
    private String filter = null;

    /**
     * Pending (query, weight, id) rows, never more than MAX_BUFFER_SIZE; addInput empties it
     * before the next add once it is full, and flush sends and clears it.
     */
    private List<Input> buffer = new ArrayList<Input>();

    /**
     * Set by addSignals when any signaled document matched the current query in flush.
     */
    private boolean matched = false;

    /**
     * Gets the filter query being applied to searches for context
     *
     * This property should be specified only if a subset of the data index is to be used for context.  This string
     * must use the advanced query syntax.  This filter will only be applied to the context documents fetched
     * from the index and not the supplied documents themselves.
     *
     * @return a filter query that is applied to all searches for signal context
     */
    @ConfigurationOption(shortOpt="f", longOpt="filter", description="Filter (in advanced query syntax) to apply to query when fetching context documents.")
    public String getFilter() { return filter; }
    public void setFilter(String value) { this.filter = value; }

    /**
     * Gets the number of non-matching documents to retrieve for each query to add
     * additional negative context.  The default is <I>zero (0)</I>.
     *
     * @return the number of contextual documents to add for each query
     */
    @ConfigurationOption(shortOpt="c", longOpt="context", description="Specify the number of documents to use to add context to uploaded signals.")
    public int getContext() { return context; }
    /**
     * Zero or a negative value turns off context lookups, since addContext only runs when this is
     * greater than zero.
     */
    public void setContext(int value) {
        this.context = value;
    }

    /**
     * Determines if uploaded signals honor the time to live or are persistent.
     *
     * By default, uploaded signals are persistent.  Setting this to <i>true</i> will cause
     * the signals to honor the configured time to live.
     *
     * @return true if uploaded signals should be expiring signals, false otherwise
     */
    @ConfigurationOption(longOpt="ttl", description="Specify if TTL is honored for signals, by default, uploaded signals will be persistent.")
    public boolean isTTL() { return ttl; }
    public void setTTL(boolean value) {
        this.ttl = value;
    }

    /**
     * Gets the path of the CSV file containing signal data.  Each row holds a query,
     * a weight and a document id.
     *
     * @return a raw signal file path
     */
    @ConfigurationOption(shortOpt="i", required=true, description="The input file containing signal data")
    public String getInput() {
        return input;
    }
    public void setInput(String value) {
        this.input = value;
    }

    /**
     * Gets the relevancy model names that will be used to score results while evaluating
     * training data.
     *
     * @return the relevancy model names associated with the uploaded signals
     */
    @ConfigurationOption(shortOpt="r", longOpt="relevancy-model", required=true, description="Relevancy model names, specify multiple times to apply signal to multiple models")
    public List<String> getRelevancyModelNames() {
        return relevancyModelNames;
    }
    public void setRelevancyModelNames(List<String> value) {
        // An empty list is kept as null, so "no models" has one form; newQueryRequest passes this
        // straight to every request.
        if ( value == null || value.size() == 0 ) {
            value = null;
        }
        relevancyModelNames = value;
    }
    public void setRelevancyModelNames(String... value) {
        setRelevancyModelNames( Arrays.asList(value) );
    }

    /**
     * Gets the name of the signal type used to group signals together.
     *
     * @return the signal type for all imported signals
     */
    @ConfigurationOption(shortOpt="s", longOpt="signal-type", required=true, description="The signal type for all uploaded signals")
    public String getSignalType() {
        return signalType;
    }
    public void setSignalType(String value) {
        this.signalType = value;
    }

    /**
     * Determines if existing signals should be purged before importing new signals
     * of this type.
     *
     * @return if <i>true</i>, all signals matching the provided signal type are deleted before importing new signals
     */
    @ConfigurationOption(description="If specified, will delete all old signals for the same signal type prior to adding new signal data")
    public boolean isReplace() {
        return replace;
    }
    public void setReplace(boolean value) {
        this.replace = value;
    }

    /**
     * Gets the query language used to convert query input to an actual
     * query.
     *
     * @return the query parser type of queries included in the signal file
     */
    @ConfigurationOption(shortOpt="q", longOpt="query-type", required=false, description="The query language for queries in input file")
    public String getQueryType() {
        return queryType;
    }
    public void setQueryType(String value) {
        this.queryType = value;
    }

    /**
     * Gets the query workflow the searches for signaled documents are sent to.
     *
     * @return the query workflow name, by default the one an index's query dispatcher joins
     */
    @ConfigurationOption(shortOpt="w", longOpt="workflow", required=false, description="The query workflow used to search for the signaled documents")
    public String getWorkflow() {
        return workflow;
    }
    public void setWorkflow(String value) {
        this.workflow = value;
    }

    @Override
    @SuppressWarnings("deprecation")
    public int run() throws BradatoException {
        super.run();
        // Purging comes before any row is read, so with replace set the old signals of this type
        // are gone even when the input file cannot be read.
        purge();

        log.info("Bulk loading [%s] signal data from %s", signalType, input);
        log.info("Relevancy Models: %s", relevancyModelNames);

        // process the input file...
        if ( input != null ) {
            int count = 0;
            File path = new File(input);
            try {
                FileReader reader = new FileReader(path);
                try {
                    CSVReader csv = new CSVReader(reader);
                    try {
                        for ( String[] row = csv.readNext(); row != null; row = csv.readNext() ) {
                            // Rows must have exactly three columns in the order query, weight, id;
                            // other rows are logged and skipped without stopping the load.
                            if ( row.length == 3 ) {
                                try {
                                    // A weight that does not parse skips only that row, and count
                                    // covers buffered rows only, not rows that were later stored.
                                    addInput(row[0], Double.parseDouble(row[1]), row[2]);
                                    ++count;
                                } catch ( NumberFormatException e ) {
                                    log.warn(RelevancyError.SIGNAL_ERROR, "Illegal signal weight: %s", row[1]);
                                }
                            } else {
                                log.warn(RelevancyError.SIGNAL_ERROR, "Unsupported format for row: %s", Arrays.toString(row));
                            }
                        }
                    } finally {
                        // The CSV reader is closed before the file reader, in the reverse order of
                        // opening.
                        csv.close();
                    }
                } finally {
                    reader.close();
                }
            } catch ( IOException e ) {
                // A read error aborts the run before the final flush, so rows still in the buffer
                // are never sent, while earlier full batches have already been written.
                throw new BradatoException(RelevancyError.SIGNAL_ERROR, e, "Failed to read signal data from %s", input);
            }
            // flush final batch of data
            flush();
            log.info("Loaded %d signals", count);
        }

        return 0;
    }

    /**
     * Deletes existing signals of this signal type if {@link #isReplace()} is true, otherwise
     * does nothing.
     *
     * This method will be called prior to loading any signal data.  This method can be
     * overridden by a subclass to implement more specific behavior.
     *
     * @throws BradatoException if an error occurs when deleting existing data
     */
    public void purge() throws BradatoException {
        if ( replace ) {
            log.info("Purging [%s] signals", signalType);
            ServiceFactory.getService(SignalTrackingApi.class).deleteSignals(signalType);
        }
    }

    /**
     * Adds a document to signal for the given query and weight.  The values will not be
     * written to the server until a flush occurs (typically when {@value #MAX_BUFFER_SIZE}
     * signals have been buffered) or after the top level {@link #run()} method has been
     * executed.
     *
     * @param query the search query used to cause the signal
     * @param weight a weight to apply to the signal
     * @param id the document that was signaled using this query
     */
    public void addInput(String query, double weight, String id) {
        // The buffer is flushed only once it already holds exactly MAX_BUFFER_SIZE rows, so it
        // never grows past that size.
        if ( buffer.size() == MAX_BUFFER_SIZE ) {
            flush();
        }
        buffer.add(new Input(query, weight, id));
    }

    /**
     * Begins a fluent adaptor for creating signals
     *
     * @param query the search query used to drive this signal
     * @return a fluent builder
     */
    public Builder forQuery(String query) {
        return new Builder(query);
    }

    /**
     * Flushes any unwritten signal data from the uploader to the server.
     *
     * Calling this will flush all buffered signal data to the server.
     */
    public void flush() {
        if ( buffer.size() != 0 ) {
            Input[] inputs = buffer.toArray( new Input[buffer.size()] );
            // Sorting by query text only, so rows for the same query sit together and can be
            // grouped; within one query the order of ids is not defined.
            Arrays.sort(inputs);
            List<Input> group = new ArrayList<Input>();
            List<Input> all = new ArrayList<Input>();
            group.add(inputs[0]);
            all.add(inputs[0]);
            String query = inputs[0].query;
            for ( int i = 1; i < inputs.length; ++i ) {
                Input input = inputs[i];
                if ( query.equals(input.query) ) {
                    // same query -- just add it to the group for the next signal
                    if ( group.size() == MAX_DOCS_PER_QUERY ) {
                        // full up -- flush the group
                        addSignals(query, group);
                        group.clear();
                    }
                    group.add(input);
                    all.add(input);
                } else {
                    // new query -- flush the old group
                    addSignals(query, group);
                    group.clear();
                    addQueryContext(query, all);
                    //   and start a new group
                    query = input.query;
                    group.add(input);
                    all.add(input);
                }
            }
            // flush the last set
            addSignals(query, group);
            addQueryContext(query, all);
            // The buffer is cleared only after every group has been sent, and addSignals swallows
            // search and add failures, so rows that failed are dropped rather than retried.
            buffer.clear();
        }
    }

    private void addQueryContext(String query, List<Input> all) {
        if ( matched ) {
            addContext(query, all);
        }
        matched = false;
        all.clear();
    }

    /**
     * Creates a basic query request using the configured query type.
     *
     * @param query the query text
     * @return a fully formed query request
     */
    private QueryRequest newQueryRequest(String query) {
        QueryRequest request = new QueryRequest( new QueryString(query, queryType) );
        request.setWorkflowQueue(new String[] { workflow });
        // A "noop" model is set while the configured model names are still passed on, so each
        // returned document comes back with the values of the node's relevancy features
        // (QueryDispatcher sets them for requests naming models) and scores are not changed.
        request.setRelevancyModel(new RelevancyModel("noop"));
        request.setRelevancyModelNames(relevancyModelNames);
        request.setIncludeMetadataInResponse(true);
        return request;
    }

    /**
     * Creates a boolean OR query containing phrase queries for all given inputs.
     *
     * @param inputs the documents to include as results in the query
     * @return a boolean OR query capture all documents to collect signals on
     */
    private BooleanOrQuery createFilter(List<Input> inputs) {
        BooleanOrQuery filter = new BooleanOrQuery();
        for ( Input input : inputs ) {
            // Every id becomes an exact phrase match on the .id field, joined by OR; an empty list
            // gives an empty OR.
            filter.add( new PhraseQuery(".id", input.id) );
        }
        return filter;
    }

    /**
     * Executes the search request against the {@link SearchClient} service configured
     * for this instance.
     *
     * This method will swallow any failures, issuing a warning and returning null if
     * an error occurs.
     *
     * @param request the request to execute
     * @return the result of executing the request or <i>null</i> if it failed
     */
    private QueryResponse search(QueryRequest request) {
        try {
            // Only BradatoException is caught here, so other runtime failures still reach the
            // caller.
            return ServiceFactory.getService(SearchClient.class).search( request );
        } catch (BradatoException e) {
            log.warn(RelevancyError.SIGNAL_ERROR, e, "Failed to execute query: %s", request.getQuery());
            return null;
        }
    }
    /**
     * Adds signals for the documents in the list which match the provided query, issuing
     * a warning for each document that does not match.  The input weights are used as
     * the signal weight.
     *
     * @param query the query to cause the signals
     * @param inputs the documents to signal
     */
    private void addSignals(String query, List<Input> inputs) {

        if ( inputs.size() == 0 ) {
            // fast exit for empty set
            return;
        }

        // create a request using a buffered group of inputs -- first demand the documents
        QueryRequest request = newQueryRequest(query);
        // constrain the search to only include the signaled results
        request.addFilter( createFilter(inputs) );
        // Rows equal the group size, so every signaled document can come back if it matches the
        // query.
        request.setRows( inputs.size() ); // limit returned results

        QueryResponse response = search(request);
        if ( response != null ) {
            Map<String,Integer> index = new HashMap<String,Integer>();
            int ord = 0;
            for ( SearchDocument doc : response.getDocuments() ) {
                // Maps each id to its position in the response, because Signal.getSignal reads the
                // document by index. If an id appears twice, the later position is kept.
                index.put(doc.getId(), ord);
                ord++;
            }

            // A duplicate input id for the same query creates one signal per row, and each row
            // keeps its own weight.
            for ( Input input : inputs ) {
                Integer i = index.get(input.id);
                if ( i != null ) {
                    Signal signal = Signal.getSignal(response, i, signalType, input.weight);
                    signal.setQuery(query);
                    signal.setPrincipal(SIGNAL_USER);
                    addSignal(signal);
                } else {
                    log.warn(RelevancyError.SIGNAL_ERROR, "Document '%s' does not match query '%s'", input.id, input.query);
                }
            }

            // only fetch context (once per query, in flush) if we have documents that match
            if ( response.getDocuments().size() != 0 ) {
                matched = true;
            }
        }
    }

    /**
     * Adds a single signal to the server.
     *
     */
    private void addSignal(Signal signal) {
        try {
            // TTL is set here on every signal, both weighted and context, just before it is sent.
            signal.setTTL(ttl);
            ServiceFactory.getService(SignalTrackingApi.class).addSignal(signal);
        } catch (Exception e) {
            // Any failure is logged and skipped, so one bad signal does not stop the rest of the
            // upload.
            log.warn(RelevancyError.SIGNAL_ERROR, e, "Failed to add signal: query=%s, weight=%f, id=%s", signal.getQuery(), signal.getWeight(), signal.getDocId());
        }
    }

    /**
     * Adds context signals with a zero weight for the top results of the query that
     * are not among the given documents.
     *
     * @param query the query to fetch context documents for
     * @param inputs the signaled documents to exclude
     */
    private void addContext(String query, List<Input> inputs) {

        if ( context > 0 ) {
            // now get the context signals -- matching signals are EXCLUDED
            QueryRequest request = newQueryRequest(query);
            // The NOT filter keeps the signaled documents out, so context docs are only results
            // that were not signaled for this query.
            request.addFilter( new BooleanNotQuery( createFilter(inputs) ) );
            if ( filter != null && filter.length() != 0 ) {
                request.addFilter( new QueryString(filter, "advanced") ); // filter using the config value
            }
            // Context uses the same query, so the top results come back in that query's ranking,
            // limited to the configured count.
            request.setRows(context); // limit results to configured number

            QueryResponse response = search(request);
            if ( response != null ) {
                int size = response.getDocuments().size();
                for ( int i = 0; i < size; ++i ) {
                    // Weight 0.0 marks these as negative context and not as positive signals.
                    Signal signal = Signal.getSignal(response, i, signalType, 0.0);
                    signal.setQuery(query);
                    signal.setPrincipal(CONTEXT_USER);
                    addSignal(signal);
                }
            }

        }
    }

    private static final class Input implements Comparable<Input> {
        public final String query;
        public final double weight;
        public final String id;

        public Input(String query, double weight, String id) {
            this.query = query;
            this.weight = weight;
            this.id = id;
        }
        @Override
        public int compareTo(Input other) {
            // Compares by query only, so this ordering sees different ids under the same query as
            // equal; it serves only for grouping in flush. A null query throws here.
            return this.query.compareTo(other.query);
        }
    }

    /**
     * Provides a fluent API for adding documents to a query signal
     *
     * This is a convenience class for adding signals and provides a shorthand notation
     * and a bit of type safety.
     */
    public class Builder {

        final String query;
        /**
         * The weight applies to every forDocument call that follows, until forWeight changes it
         * again; if it is never set, it stays 0.0.
         */
        double weight = 0.0;

        public Builder(String query) {
            this.query = query;
        }

        public Builder forWeight(double value) {
            weight = value;
            return this;
        }

        public Builder forDocument(String... ids) {
            for ( String id : ids ) {
                // Goes through addInput, so the buffer limits and flush rules apply here too.
                addInput(query, weight, id);
            }
            return this;
        }
    }
}
