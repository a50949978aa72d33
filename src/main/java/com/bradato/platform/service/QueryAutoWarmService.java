/*
 * Gathers named queries from a configuration file, compiles each one through a workflow, and hands
 * them to an engine's pending searcher when a warm event arrives. handleEngineEvent asks
 * shouldWarm whether to act, based on the event set and the engine mode. It loads the dictionary
 * through reloadDictionary on first use, then adds every compiled entry to the searcher returned
 * by pendingGeneration. reloadDictionary builds a fresh map and assigns it only after the whole
 * file has been read, so a failed reload keeps the previous map.
 */
package com.bradato.platform.service;

import com.bradato.app.config.ComponentDescription;
import com.bradato.bus.Resources;
import com.bradato.lucene.search.SearcherContext;
import com.bradato.platform.MessageContext;
import com.bradato.platform.PlatformComponent;
import com.bradato.platform.engine.BradatoEngine;
import com.bradato.platform.engine.EngineEvent;
import com.bradato.platform.engine.EngineEventListener;
import com.bradato.platform.engine.EngineMode;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.error.ConfigurationError;
import com.bradato.sdk.error.PlatformError;
import com.bradato.sdk.error.SearchEngineError;
import com.bradato.sdk.esb.CgiRequest;
import com.bradato.sdk.esb.PlatformMessage;
import com.bradato.sdk.esb.WorkflowQueue;
import com.bradato.sdk.search.QueryRequest;
import com.bradato.sdk.search.QueryResponse;
import com.bradato.sdk.server.component.PlatformService;
import com.bradato.sdk.server.component.configuration.annotation.SingleInstancePerNamedComponent;
import com.bradato.util.MessageUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

@SingleInstancePerNamedComponent
@ComponentDescription (
    description = "Runs a series of queries against an AIE index before it goes live.",
    groups = "SYSTEM"
)
public class QueryAutoWarmService extends PlatformComponent implements PlatformService, EngineEventListener {
    
    
    // Null until the first successful reloadDictionary. It is keyed by the text before the first
    // comma of each line, so when a name repeats, the last compiled query wins.
    private Map<String, QueryRequest> compiledQueries = null;

    // Resolved through Resources.getConfigResourceUri; if no URI or no stream is obtained,
    // reloadDictionary throws FILE_ACCESS_FAILED.
    private String queryFile = null;
    private String queryCompileWorkflow = "defaultQuery";
    private String index = null;
    // Read-write engines are warmed only when warmWriters is set. Read-only engines are warmed
    // when either warmShares or warmObservers is set, so shouldWarm cannot tell those two flags
    // apart.
    private boolean warmWriters = true;
    private boolean warmObservers = true;
    private boolean warmShares = true;

    @Override
    public String getIndex() {
        return index;
    }
    
    public void setIndex(String value) {
        index = value;
    }
    
    public String getQueryCompileWorkflow() {
        return queryCompileWorkflow;
    }

    /**
     * This configuration option allows the administrator to specify a workflow that will be
     * used to compile queries that are specified in the {@link QueryAutoWarmService#queryFile}.
     * This defaults to the defaultQuery workflow.
     */
    public void setQueryCompileWorkflow(String queryCompileWorkflow) {
        this.queryCompileWorkflow = queryCompileWorkflow;
    }

    public String getQueryFile() {
        return queryFile;
    }

    /**
     * This configuration option allows the administrator to specify a CGI file which provides
     * a list of queries to use as autowarm queries. 
     */
    public void setQueryFile(String queryFile) {
        this.queryFile = queryFile;
    }
    
    public boolean isWarmWriters() {
        return warmWriters;
    }
    
    public void setWarmWriters(boolean value) {
        warmWriters = value;
    }
    
    public boolean isWarmObservers() {
        return warmObservers;
    }
    
    public void setWarmObservers(boolean value) {
        warmObservers = value;
    }
    
    public boolean isWarmShares() {
        return warmShares;
    }
    
    public void setWarmShares(boolean value) {
        warmShares = value;
    }

    @Override
    protected PlatformMessage handleMessage(MessageContext context, PlatformMessage msg) throws BradatoException {
        return msg;
    }
    
    // Returns true only when the events contain WARM and the mode flags allow it. For example,
    // WARM on a READONLY engine with warmShares false and warmObservers true gives true, while a
    // mode other than READONLY or READWRITE gives false.
    private boolean shouldWarm(BradatoEngine engine, Set<EngineEvent> events) {
        if (events.contains(EngineEvent.WARM)) {
            if (engine.getEngineMode() == EngineMode.READONLY) {
                return warmShares || warmObservers;
            } else if (engine.getEngineMode() == EngineMode.READWRITE) {
                return warmWriters;
            }
        } 
        return false;
    }
    
    @Override
    public void handleEngineEvent(BradatoEngine engine, Set<EngineEvent> events) throws BradatoException {
        if (shouldWarm(engine, events)) {
            // If reloadDictionary throws, the exception leaves this method and compiledQueries
            // stays null, so the next warm event tries the load again.
            if (compiledQueries == null) {
                reloadDictionary();
            }
            // When the engine has no pending generation, nothing is added and the event has no
            // effect.
            SearcherContext searcher = engine.pendingGeneration();
            if (searcher != null) {
                for (Map.Entry<String, QueryRequest> entry : compiledQueries.entrySet()) {
                    searcher.addAutoWarmQuery(entry);
                }
            }
        }
    }

    // Either completes and replaces compiledQueries with the new map, or throws and leaves the old
    // map untouched.
    public synchronized void reloadDictionary() throws BradatoException {
        String file = getQueryFile();
        log.info("Reloading query dictionary from: %s", file);
        Map<String, QueryRequest> map = new HashMap<String, QueryRequest>();
        try {
            URI uri = Resources.getConfigResourceUri(file);
            if (uri != null) {
                InputStream is = uri.toURL().openStream();
                if (is != null) {
                    try {
                        BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                        try {
                            String line = null;
                            while ((line = reader.readLine()) != null) {
                                // The limit of 2 keeps later commas in the query string. For
                                // example, "top,q=a,b&rows=10" gives the name "top" and the query
                                // "q=a,b&rows=10". Lines without a comma, or starting with #, are
                                // skipped.
                                String[] tmp = line.split(",", 2);
                                if (tmp.length == 2 && !line.startsWith("#")) {
                                    try {
                                        map.put(tmp[0], compile(tmp[0], tmp[1]));
                                    } catch (BradatoException ae) {
                                        // A query that fails to compile is logged and left out, so
                                        // one bad line does not abort the whole reload.
                                        log.warn(ae);
                                    }
                                }
                            }
                        } finally {
                            reader.close();
                        }
                    } finally {
                        is.close();
                    }
                } else {
                    throw new BradatoException(ConfigurationError.FILE_ACCESS_FAILED, "Query file %s not found", file);
                }
            } else {
                throw new BradatoException(ConfigurationError.FILE_ACCESS_FAILED, "Query file %s not found", file);
            }
        } catch (IOException ioe) {
            // Read failures on an opened resource surface as FAILED_READ, with the file name and
            // the cause attached.
            throw new BradatoException(PlatformError.FAILED_READ, ioe, "Failed to read dictionary %s", file);
        }
        log.info("Compiled %d queries", map.size());
        compiledQueries = map;
    }

    private synchronized QueryRequest compile(String queryName, String query) throws BradatoException {
        try {
            // Builds a QueryRequest from the CGI string with workflows=FALSE appended. It sends
            // the request wrapped in a QueryResponse through queryCompileWorkflow and returns the
            // request carried back by the reply, which is the compiled form that gets stored.
            CgiRequest cgi = new CgiRequest(null);
            cgi.setCgiParameters(query + "&workflows=FALSE", "utf-8");
            QueryRequest queryRequest = QueryRequest.create(cgi);
            // query string only needs to be compiled, not traversed, so remove our query queue
            queryRequest.setWorkflowQueue((WorkflowQueue)null);
            QueryResponse queryResponse = (QueryResponse) MessageUtils.send(new QueryResponse(queryRequest), queryCompileWorkflow);
            return queryResponse.getQueryRequest();
        } catch (BradatoException e) {
            // Wraps the failure with the query name and its string; reloadDictionary then logs it
            // and moves on to the next line.
            throw new BradatoException(SearchEngineError.AUTO_WARM_ERROR, e, 
                "Failed to compile auto warm query: [%s] with query string: %s", queryName, query);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("UTF-8 not supported!");
        }
    }
}
