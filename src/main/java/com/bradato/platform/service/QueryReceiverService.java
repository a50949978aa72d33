/*
 * Serves query API traffic: CGI requests are turned into query requests, and query and schema
 * messages are answered or forwarded. A forwarded message must name one or more workflows, and
 * each must be a query workflow from the runtime configuration or a transport route. The message
 * is then sent to the first workflow, and the reply is returned. Two shared atomic counters, query
 * count and elapsed milliseconds, feed the average getters and the perfmon metrics that
 * startComponent registers along with a search service instance, which stopComponent unregisters.
 * updateRuntimeConfiguration must run before any request, because both handlers read runtimeCfg
 * without a null check.
 */
package com.bradato.platform.service;

import com.bradato.admin.api.model.config.ModelSecurityInfo;
import com.bradato.app.config.ComponentDescription;
import com.bradato.app.config.Configuration;
import com.bradato.app.config.DefaultInstances;
import com.bradato.app.config.ThreadSafe;
import com.bradato.app.config.Workflow;
import com.bradato.app.config.spring.RuntimeConfigurationAware;
import com.bradato.perfmon.client.api.MetricDefinitionSource;
import com.bradato.perfmon.client.api.MetricValueSource;
import com.bradato.perfmon.server.api.PerfmonClientRemotingServer;
import com.bradato.platform.EsbMessageUtils;
import com.bradato.platform.QueryLogger;
import com.bradato.platform.perfmon.derived.BinaryVelocityTrend;
import com.bradato.platform.perfmon.derived.SumAcrossDimension;
import com.bradato.platform.perfmon.derived.Velocity;
import com.bradato.platform.perfmon.model.DerivedMetricDefinition;
import com.bradato.platform.perfmon.model.Metric;
import com.bradato.platform.perfmon.model.MetricGuiHelper;
import com.bradato.platform.perfmon.model.MetricInstance;
import com.bradato.platform.transport.TransportUtils;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.client.EventStoreApi;
import com.bradato.sdk.client.SearchClient;
import com.bradato.sdk.error.CgiApiError;
import com.bradato.sdk.error.PlatformError;
import com.bradato.sdk.esb.CgiRequest;
import com.bradato.sdk.esb.DefaultEndpoints;
import com.bradato.sdk.esb.PlatformMessage;
import com.bradato.sdk.esb.WorkflowQueue;
import com.bradato.sdk.event.SystemEvent;
import com.bradato.sdk.schema.Schema;
import com.bradato.sdk.schema.SchemaRequest;
import com.bradato.sdk.schema.SchemaResponse;
import com.bradato.sdk.search.QueryRequest;
import com.bradato.sdk.search.QueryResponse;
import com.bradato.sdk.server.component.CgiRequestProcessor;
import com.bradato.sdk.server.component.MessageHandlingWorkflowStage;
import com.bradato.sdk.server.component.configuration.QualifiedComponentNameAware;
import com.bradato.sdk.server.component.lifecycle.Startable;
import com.bradato.sdk.server.component.lifecycle.Stoppable;
import com.bradato.service.AieServiceInfo;
import com.bradato.service.AuthParams;
import com.bradato.service.Platform;
import com.bradato.service.ServiceFactory;
import com.bradato.util.DateUtils;
import com.bradato.util.HTTPUtils;
import com.bradato.util.MessageUtils;
import com.bradato.util.ObjectUtils;
import com.bradato.util.XMLSerializer;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.curator.x.discovery.ServiceInstance;
import org.apache.curator.x.discovery.ServiceInstanceBuilder;

/**
 * The query receiver handles query requests by routing the query to workflows and returning a response.
 */
@ComponentDescription(groups = "CLIENT-ENDPOINT", description = "Endpoint for query API clients")
@ThreadSafe
@DefaultInstances(DefaultInstances.Type.QUERY)
public class QueryReceiverService implements MessageHandlingWorkflowStage, RuntimeConfigurationAware, Startable, Stoppable,
        QualifiedComponentNameAware, CgiRequestProcessor {

    /**
     * Sum of milliseconds spent in the send step of processMessage for every message that reaches
     * it, whether or not it is a query, and including failed sends, since the finally block always
     * adds the time.
     */
    private final AtomicLong totalTime = new AtomicLong(0);
    /**
     * Counts only QueryResponse messages, and counts them before workflow validation, so queries
     * that are then rejected are still counted.
     */
    private final AtomicLong queryCount = new AtomicLong(0);

    /**
     * Property used to identify the Workflow and original workflows the ReceiverService was
     * called on.
     */
    public static final String PROP_ORIGINAL_WORKFLOWS = "queryReceiver.originalWorkflows";
    /**
     * Name of the metric which counts the total number of queries on this node.
     */
    public static final String METRIC_NAME_QUERY_COUNT = "queryCount";

    /**
     * Optional; when null, failures in processMessage are rethrown without being logged.
     */
    private QueryLogger queryLogger = null;
    /**
     * Elapsed-time limit in milliseconds for raising a long-query event; the default -1, or any
     * value of zero or less, turns the check off.
     */
    private long longQueryThreshold = -1;
    /**
     * Volatile so that a configuration swapped in by updateRuntimeConfiguration is visible to
     * request threads; it stays null until the first update.
     */
    private volatile Configuration runtimeCfg;
    /**
     * Recorded as the component name in each message's history entry.
     */
    protected String qualifiedComponentName;
    /**
     * Built and registered by registerServices, then passed to unregisterService by stopComponent.
     */
    protected ServiceInstance<AieServiceInfo> service;

    /**
     * Read only when registerServices runs, so an SSL setting delivered after startComponent does
     * not change the registered SSL port.
     */
    protected boolean ssl = false;

    /**
     * Schema requests are answered straight away; any other message has its workflows validated
     * and its full route saved, and is then sent synchronously to the head workflow. The send is
     * timed twice: the whole step for totalTime, and the send alone for the long-query check.
     */
    @Override
    public PlatformMessage processMessage(PlatformMessage msg) throws BradatoException {

        // schema requests are answered directly from the runtime configuration
        if(msg instanceof SchemaRequest) {
            // Returns without validating workflows, counting or timing, so schema lookups never
            // affect the query metrics.
            Schema s = runtimeCfg.getSchema(((SchemaRequest)msg).getSchemaName());
            return new SchemaResponse(s);
        }

            // convert the first transport to local transport if it's node transport
            TransportUtils.convertFirstTransport(msg.getWorkflowQueue(), "node");

            // wrap the request in a response and record when the query started
            if(msg instanceof QueryRequest) {
                // The request is wrapped so that the same object travels on as a response; the
                // timestamp is epoch milliseconds taken at the moment of wrapping.
                msg = new QueryResponse((QueryRequest)msg);
                ((QueryResponse)msg).setQueryTimestamp(new Date().getTime());
            }
            // Catches both freshly wrapped requests and responses that arrive already wrapped.
            if(msg instanceof QueryResponse) {
                queryCount.incrementAndGet();
            }
            WorkflowQueue wfq = msg.getWorkflowQueue();

            if (wfq == null || wfq.size() == 0){
                throw new BradatoException(PlatformError.WORKFLOW_DOES_NOT_EXIST, "Workflow(s) for query must be specified");
            }
            // Verify Workflow names are legitimate
            // every workflow must be a transport or a query workflow
            for (String workflowName : wfq) {
                // Names using the transport protocol skip the configuration lookup; a null name
                // falls through to getWorkflow and is rejected unless the configuration returns a
                // query workflow for it.
                if (workflowName != null && MessageUtils.usesAieTransportProtocol(workflowName)) {
                    continue;
                }
                Workflow workflow = runtimeCfg.getWorkflow(workflowName);
                if (workflow == null || workflow.getWorkflowUse() != Workflow.WorkflowUse.QUERY) {
                    throw new BradatoException(CgiApiError.CGI_API_INVALID_PARAMETER, "Unknown Query Workflow: '%s' ",
                            workflowName);
                }
            }
            // Copies the route before removeFirst shortens it, so later stages can read the full
            // list from the property. For example, the queue [a, b] is stored as {"a", "b"}, and
            // the message then goes to "a" with [b] left in its queue.
            String[] orig = new String[msg.getWorkflowQueue().size()];
            if (orig.length > 0) {

                for (int i = 0; i < orig.length; i++) {
                    orig[i] = msg.getWorkflowQueue().get(i);
                }
                msg.setProperty(PROP_ORIGINAL_WORKFLOWS, orig);
            }

            // Starts the totalTime measurement, which includes the history update; start, below,
            // measures only the send.
            long startTime = System.currentTimeMillis();
            // Start the workflow but remove head of the queue.
            PlatformMessage res = null;
            try {
                EsbMessageUtils.updateMessageHistory(msg, Platform.instance.getNodeName(), qualifiedComponentName, 0);
                long start = System.currentTimeMillis();
                // removeFirst pops the head workflow, which becomes the destination, and the
                // message carries the remaining names on; the reply is returned synchronously.
                res = MessageUtils.send(msg, msg.getWorkflowQueue().removeFirst());
                long end = System.currentTimeMillis();


                // A strict comparison: with a threshold of 5000, a 7200 ms send raises an event,
                // while exactly 5000 ms does not.
                if(longQueryThreshold > 0 && end-start>longQueryThreshold) {
                    // Runs after the send has completed, so a slow query still returns its result;
                    // the event only adds a warning.
                    ServiceFactory.getService(EventStoreApi.class).addEvent(createSystemEvent(msg, end-start));
                }

                //Tell the adapter not to add the response to the history again; it was already added above.
                res.getMetadata().put("bradato.lifecycle.adapter.history.already.added", "");

                return res;
            }
            catch(BradatoException | RuntimeException e) {
                // Merges checked and unchecked failures into one BradatoException; runtime errors
                // are wrapped as UNHANDLED_EXCEPTION with the original kept as the cause.
                BradatoException ae = null;
                if(e instanceof BradatoException) {
                    ae = (BradatoException) e;
                }
                else {
                    ae = new BradatoException(PlatformError.UNHANDLED_EXCEPTION, e,
                            "RuntimeException executing query");
                }
                // Only query messages are logged; a failed message of any other type goes straight
                // to the rethrow.
                if(queryLogger != null) {
                    if(msg instanceof QueryResponse) {
                        queryLogger.log((QueryResponse) msg, ae);
                    }
                    else if(msg instanceof QueryRequest) {
                        queryLogger.log(new QueryResponse((QueryRequest) msg), ae);
                    }
                }
                // Rethrown after logging so the caller still sees the failure; the finally block
                // still adds the elapsed time.
                throw ae;

            }
            finally {
                // Always update the timing information: even if the query fails we don't want to lose it.
                totalTime.addAndGet(System.currentTimeMillis()-startTime);
            }
    }

    /**
     * Builds a SYS_WARN event whose text carries the formatted duration and whose metadata carries
     * the serialized message, the raw milliseconds and the threshold that was exceeded.
     */
    private final SystemEvent createSystemEvent(PlatformMessage req, long time) {

        SystemEvent event = new SystemEvent(
                        SystemEvent.Severity.SYS_WARN,
                        "Query",
                        "Long running query took " + DateUtils.formatDuration(time));
        // Serialized after removeFirst, so the embedded queue lacks the head workflow; the full
        // route survives in the original-workflows property.
        event.addMetadata("xmlRequest", XMLSerializer.getInstance().serialize(req));
        event.addMetadata("timeInMs", time);
        event.addMetadata("threshold", longQueryThreshold);

        return event;

    }

    /**
     * Validates a CGI query but does not send it: the built request is returned for the caller to
     * route. Unlike processMessage, transport route names are rejected here, and an absent queue
     * reports a missing parameter rather than a missing workflow.
     */
    @Override
    public PlatformMessage handleCgiRequest(CgiRequest cgi) throws BradatoException {
        QueryRequest request = QueryRequest.create(cgi);
        WorkflowQueue workflowQueue = request.getWorkflowQueue();
        if (workflowQueue == null || workflowQueue.size() == 0) {
            throw new BradatoException(CgiApiError.MISSING_REQUIRED_PARAMETER, "%s parameter not specified", "workflows");
        }
        // Verify Workflow names are legitimate
        // every workflow must be a query workflow
        for (String name : request.getWorkflowQueue()){
            Workflow workflow = runtimeCfg.getWorkflow(name);
            if (workflow == null || workflow.getWorkflowUse() != Workflow.WorkflowUse.QUERY) {
                throw new BradatoException(CgiApiError.CGI_API_INVALID_PARAMETER, "Unknown Query Workflow: '%s' ", name);
            }
        }
        return request;
    }

    /**
     * Gets the total time spent running queries in milliseconds.
     */
    public long getTotalTime() {
        return totalTime.get();
    }

    /**
     * Gets the average time spent to run a single query in milliseconds.
     */
    public long getAverageSearchTime() {

        // Integer division truncates, so 1000 ms over 3 queries gives 333; with no queries it
        // returns 0 instead of dividing by zero.
        long tt = totalTime.get();
        long qc = queryCount.get();
        return (qc > 0 ? (tt/qc ) : 0);

    }

    /**
     * Gets the average number of queries per second of query time.
     */
    public float getAverageQueryPerSec() {

        // Divides the count by total seconds, so 50 queries over 2000 ms gives 25.0. totalTime can
        // include non-query messages, which lowers the result.
        long tt = totalTime.get();
        long qc = queryCount.get();
        if(tt == 0) {
            return 0f;
        }
        return qc/(tt/1000f);

    }

    /**
     * Gets the count of the number of queries performed
     */
    public long getQueryCount() {
        return queryCount.get();
    }

    /**
     * Synchronized with stopComponent so start and stop cannot interleave; if service registration
     * throws, the metrics are never registered.
     */
    @Override
    public synchronized void startComponent() throws BradatoException {
        registerServices();
        registerMetrics();
    }

    private void registerMetrics() {
        // Registers the metric source under the "ingest" group of the current perfmon remoting
        // server.
        final PerfmonClientRemotingServer pclient = PerfmonClientRemotingServer.current();
        pclient.registerMetricDefinitionSources("ingest", ObjectUtils.newList(new MetricDefinitionSource(){

            @Override
            public Map<MetricInstance, MetricValueSource> getAvailableMetrics() throws BradatoException {
                // The metric definitions are rebuilt on every call, so each caller gets fresh
                // objects bound to the same live counters.
                Metric m = new Metric();
                m.setName(METRIC_NAME_QUERY_COUNT);
                m.setDescription("Total queries seen by the query api for this node since the node was started");
                m.setDesiredSampleInterval(30000);
                m.setSubsystem("Query");
                m.setType(Metric.Type.TREND);
                m.setUnits("Queries");
                MetricInstance mi = new MetricInstance();
                mi.setMetric(m);
                mi.putDimension(MetricGuiHelper.InstanceDimension.nodeset.name(), Platform.instance.getNodeName());
                // Reads the counter when it is sampled, so each sample is the running total since
                // the node started.
                MetricValueSource qcMvs = new MetricValueSource(){
                    @Override
                    public double getValue() {
                        return QueryReceiverService.this.queryCount.get();
                    }
                };


                // Reassigning m does not change mi, which still holds the first Metric object.
                m = new Metric();
                m.setName("query latency");
                m.setDescription("Query latency as seen by the query api for this node");
                m.setDesiredSampleInterval(30000);
                m.setSubsystem("Query");
                m.setType(Metric.Type.TREND);
                m.setUnits("Milliseconds");
                MetricInstance mi2 = new MetricInstance();
                mi2.setMetric(m);
                mi2.putDimension(MetricGuiHelper.InstanceDimension.nodeset.name(), Platform.instance.getNodeName());
                MetricValueSource latencyMvs = new MetricValueSource() {
                    @Override
                    public double getValue() {
                        // Cumulative milliseconds, not a per-query latency; per-query averages
                        // come from the derived metrics below.
                        return QueryReceiverService.this.totalTime.get();
                    }
                };

                // The map pairs each metric instance, tagged with this node's name, with its live
                // value source.
                return ObjectUtils.newMap(mi, qcMvs, mi2, latencyMvs);
            }

            @Override
            public List<DerivedMetricDefinition> getDerivedMetrics() {
                Metric qpsTemplate = new Metric();
                qpsTemplate.setName(MetricGuiHelper.MetricName.totalQps.name());
                qpsTemplate.setUnits("Queries Per Second");
                qpsTemplate.setDescription("Queries per second seen across the entire cluster");
                Metric nodeQpsTemplate = new Metric();
                nodeQpsTemplate.setName("qps");
                nodeQpsTemplate.setUnits("Queries Per Second");
                nodeQpsTemplate.setDescription("Queries per second seen on this node");
                // The name is used both as the output of the cluster-wide sum and as the second
                // operand of the average below, so the two must stay the same.
                String totalQueries = ".total queries";
                Metric avgQueryLatencyTemplate = new Metric();
                avgQueryLatencyTemplate.setName(MetricGuiHelper.MetricName.averageQueryLatency.name());
                avgQueryLatencyTemplate.setUnits("Milliseconds");
                avgQueryLatencyTemplate.setDescription("Average latency of queries across the entire cluster");
                // The sums total each counter across the nodeset dimension. Velocity turns the
                // query count into rates for the cluster and, filtered by dimensionValue, for this
                // node. BinaryVelocityTrend takes the summed latency and the summed count, by
                // name, as its two operands.
                return ObjectUtils.newList(
                        //total queries summed across the entire cluster
                        new DerivedMetricDefinition(totalQueries, SumAcrossDimension.class.getName(), ObjectUtils.newMap("sourceName", METRIC_NAME_QUERY_COUNT, "dimension", MetricGuiHelper.InstanceDimension.nodeset.name())),
                        //total query latency summed across the entire cluster
                        new DerivedMetricDefinition("total query latency", SumAcrossDimension.class.getName(), ObjectUtils.newMap("sourceName", "query latency", "dimension", MetricGuiHelper.InstanceDimension.nodeset.name())),
                        //queries per second across the entire cluster
                        new DerivedMetricDefinition(qpsTemplate, Velocity.class.getName(), ObjectUtils.newMap("sourceName", METRIC_NAME_QUERY_COUNT, "dimension", MetricGuiHelper.InstanceDimension.nodeset.name()), null),
                        //queries per second in this node
                        new DerivedMetricDefinition(nodeQpsTemplate, Velocity.class.getName(), ObjectUtils.newMap("sourceName", METRIC_NAME_QUERY_COUNT, "dimension", MetricGuiHelper.InstanceDimension.nodeset.name(), "dimensionValue", Platform.instance.getNodeName()), null),
                        //average query latency across the entire cluster
                        new DerivedMetricDefinition(avgQueryLatencyTemplate, BinaryVelocityTrend.class.getName(), ObjectUtils.newMap("op1Name", "total query latency", "op2Name", totalQueries), null)
                );
            }

        }));
    }

    /**
     * Register the search service within the system.
     *
     * @throws BradatoException if the service cannot be registered
     */
    protected void registerServices() throws BradatoException {
        // The remote client factory and the transient-error predicate go into the service
        // description used by discovery clients; the local class is set next.
        AieServiceInfo serviceInfo = ServiceFactory.prepareServiceInfo("AIE Search Service", RemoteSearchClientFactory.class,
                TransientTransportErrorPredicate.class);

        serviceInfo.setLocalClass(LocalSearchClientImpl.class);
        // Callers must supply authentication parameters only when HTTP authentication is on.
        if (HTTPUtils.isAuthRequired()) {
            serviceInfo.addRequiredParams(AuthParams.class);
        }
        ServiceInstanceBuilder<AieServiceInfo> serviceBuilder = ServiceFactory.prepareServiceInstanceBuilder(
                SearchClient.class.getName(), serviceInfo, (Platform.instance.getPort(DefaultEndpoints.Ports.RECEIVER_PORT_OFFSET)));

        // An SSL port of 0 is advertised when SSL is off; otherwise the secure receiver port
        // offset is used.
        serviceBuilder.sslPort(ssl ? (Platform.instance.getPort(DefaultEndpoints.Ports.SECURE_RECEIVER_PORT_OFFSET)) : 0);

        service = serviceBuilder.build();

        // Any registration failure, checked or not, is rethrown as SERVICE_REGISTRATION_FAILURE
        // with the cause kept.
        try {
            ServiceFactory.registerService(service);
        } catch (Exception e) {
            throw new BradatoException(PlatformError.SERVICE_REGISTRATION_FAILURE, e, "Failed to register service %s",
                    SearchClient.class);
        }
    }

    @Override
    public synchronized void stopComponent() throws BradatoException {
        // Only the discovery registration is undone; the perfmon metric sources stay registered.
        ServiceFactory.unregisterService(service);
    }

    /**
     * @return the queryLogger
     */
    public QueryLogger getQueryLogger() {
        return queryLogger;
    }

    /**
     * @param queryLogger the queryLogger to set
     */
    public void setQueryLogger(QueryLogger queryLogger) {
        this.queryLogger = queryLogger;
    }

    /**
     * @return the longQueryThreshold
     */
    public long getLongQueryThreshold() {
        return longQueryThreshold;
    }

    /**
     * @param longQueryThreshold the longQueryThreshold to set
     */
    public void setLongQueryThreshold(long longQueryThreshold) {
        // Takes effect on the next query; a value of zero or less disables long-query events.
        this.longQueryThreshold = longQueryThreshold;
    }

    @Override
    public void updateRuntimeConfiguration(Configuration cfg) {
        // The whole configuration is swapped in one assignment, while ssl changes only when
        // security info is present, otherwise keeping its previous value.
        runtimeCfg = cfg;
        ModelSecurityInfo securityInfo = cfg.getSecurityInfo();
        if(securityInfo != null) {
            ssl = securityInfo.isUseSSL();
        }
    }

    @Override
    public void setQualifiedComponentName(String qualifiedComponentName) {
        this.qualifiedComponentName = qualifiedComponentName;
    }
}
