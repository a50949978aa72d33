/*
 * Takes in index messages (document lists, commits, optimizes and bulk updates) from workflows or
 * from CGI requests, records audit entries for them and dispatches each one to the queue of its
 * first workflow. handleCgiRequest turns a CGI call into an IndexMessage, and processMessage then
 * sends it through processIndexMessage, which may resolve a bulk update's query first, keeps fault
 * tolerant copies and dispatches. Runtime configuration supplies the admin principal, the SSL flag
 * and the current node. afterAllLocalInstancesStarted registers the ingest API for discovery and
 * stopComponent removes it. startComponent publishes a kilobytes metric read from the shared byte
 * counter, so currentNode must be set by configuration before metrics are read.
 */
package com.bradato.platform.service;

import com.bradato.admin.api.model.config.ModelSecurityInfo;
import com.bradato.app.config.ComponentDescription;
import com.bradato.app.config.Configuration;
import com.bradato.app.config.DefaultInstances;
import com.bradato.app.config.MessageForwarder;
import com.bradato.app.config.ThreadSafe;
import com.bradato.app.config.global.Node;
import com.bradato.app.config.spring.RuntimeConfigurationAware;
import com.bradato.esb.audit.AuditUtils;
import com.bradato.esb.ft.FaultTolerantStore;
import com.bradato.mule.MuleDynamicModifier;
import com.bradato.perfmon.client.api.MetricDefinitionSource;
import com.bradato.perfmon.client.api.MetricValueSource;
import com.bradato.perfmon.server.api.PerfmonClientRemotingServer;
import com.bradato.platform.perfmon.derived.Velocity;
import com.bradato.platform.perfmon.model.DerivedMetricDefinition;
import com.bradato.platform.perfmon.model.Metric;
import com.bradato.platform.perfmon.model.MetricGuiHelper;
import com.bradato.platform.perfmon.model.MetricInstance;
import com.bradato.platform.transport.TransportUtils;
import com.bradato.platform.util.PlatformContext;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.client.SearchClient;
import com.bradato.sdk.client.audit.AuditDetail;
import com.bradato.sdk.error.CgiApiError;
import com.bradato.sdk.error.ClientError;
import com.bradato.sdk.error.IndexWorkflowError;
import com.bradato.sdk.error.PlatformError;
import com.bradato.sdk.esb.CgiRequest;
import com.bradato.sdk.esb.DefaultEndpoints;
import com.bradato.sdk.esb.MessageId;
import com.bradato.sdk.esb.PlatformMessage;
import com.bradato.sdk.esb.WorkflowQueue;
import com.bradato.sdk.ingest.BulkUpdate;
import com.bradato.sdk.ingest.Commit;
import com.bradato.sdk.ingest.DocumentList;
import com.bradato.sdk.ingest.DocumentMode;
import com.bradato.sdk.ingest.IndexMessage;
import com.bradato.sdk.ingest.IngestDocument;
import com.bradato.sdk.ingest.Optimize;
import com.bradato.sdk.search.QueryRequest;
import com.bradato.sdk.search.QueryResponse;
import com.bradato.sdk.search.relevancy.RelevancyModel;
import com.bradato.sdk.security.BradatoPrincipal;
import com.bradato.sdk.server.component.CgiRequestProcessor;
import com.bradato.sdk.server.component.MessageHandlingWorkflowStage;
import com.bradato.sdk.server.component.configuration.ComponentNameAware;
import com.bradato.sdk.server.component.lifecycle.AfterAllLocalInstancesStarted;
import com.bradato.sdk.server.component.lifecycle.Startable;
import com.bradato.sdk.server.component.lifecycle.Stoppable;
import com.bradato.service.AieServiceInfo;
import com.bradato.service.AuthParams;
import com.bradato.service.IngestApi;
import com.bradato.service.Platform;
import com.bradato.service.ServiceFactory;
import com.bradato.util.HTTPUtils;
import com.bradato.util.ObjectUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.curator.x.discovery.ServiceInstance;
import org.apache.curator.x.discovery.ServiceInstanceBuilder;

@ThreadSafe
@MessageForwarder
@DefaultInstances(DefaultInstances.Type.INGEST)
@ComponentDescription(groups = "CLIENT-ENDPOINT", description = "Endpoint for incoming documents and other ingest related messages")
public class IngestService implements RuntimeConfigurationAware, MessageHandlingWorkflowStage, CgiRequestProcessor,
                Startable, Stoppable, ComponentNameAware, AfterAllLocalInstancesStarted {

    /**
     * Name of the ingested-size metric, also the base of the derived per-second metric name built
     * in getDerivedMetrics.
     */
    protected static final String CLIENT_INPUT_SIZE = "client.input.size";

    /**
     * One random client id per service instance, stamped on every message built from a CGI
     * request.
     */
    private final UUID cgiClientId = UUID.randomUUID();
    /**
     * Counter for CGI message ids; incrementAndGet starts from 0, so the first CGI message gets id
     * 1.
     */
    private final AtomicInteger cgiMessageId = new AtomicInteger(0);

    /**
     * First admin principal from the security configuration, used to run bulk update queries; it
     * stays null when none is configured.
     */
    private BradatoPrincipal adminUser = null;
    /**
     * Chooses whether afterAllLocalInstancesStarted registers a secure port; it is set from the
     * security info.
     */
    private boolean ssl = false;
    /**
     * Discovery instance built in afterAllLocalInstancesStarted and unregistered in stopComponent.
     */
    private ServiceInstance<AieServiceInfo> service;

    private String componentName = null;

    // Bytes ingested (for calculating ingest rate)
    protected AtomicLong inputSize = new AtomicLong(0l);

    /**
     * Node of this platform instance, looked up from the topology on each configuration update and
     * used for the metric dimensions.
     */
    protected Node currentNode;

    /** The copies of the messages taken in, kept in fault tolerant mode. */
    private final FaultTolerantStore ftStore = new FaultTolerantStore();


    @Override
    public void setComponentName(String value) {
    }

    /**
     * Fails with IllegalArgumentException when no workflow is present, which processMessage turns
     * into a fatal client error.
     */
    private void processIndexMessage(IndexMessage msg) throws BradatoException {
        WorkflowQueue workflows = msg.getWorkflowQueue();
        if (workflows == null || workflows.size() == 0) {
            throw new IllegalArgumentException("No workflow or default workflow specified: " + msg);
        }
        // Applies the "lb" transport to the first workflow entry, which is the entry removed and
        // used as the dispatch target further down.
        TransportUtils.convertFirstTransport(workflows, "lb");
        if (msg instanceof BulkUpdate) {
            BulkUpdate update = (BulkUpdate)msg;
            WorkflowQueue queryWorkflow = update.getQueryWorkflowQueue();
            if (queryWorkflow != null && queryWorkflow.size() > 0) {
                // Run the message through a query workflow so it can be resolved and processed
                QueryRequest request = new QueryRequest(update.getQuery());
                // The search only has to resolve the query, so it asks for no rows, no resubmits
                // and a "noop" relevancy model.
                request.setRows(0);
                request.setMaxResubmits(0);
                request.setWorkflowQueue(queryWorkflow);
                request.setRelevancyModel(new RelevancyModel("noop"));
                request.setSchemaName(update.getSchemaName());
                if (adminUser != null) {
                    request.setPrincipal(adminUser);
                }
                request.setIncludeMetadataInResponse(true);
                QueryResponse response = ServiceFactory.getService(SearchClient.class).search(request);
                // The query as rewritten by the query workflow replaces the update's own query
                // before dispatch.
                update.setQuery(response.getQueryRequest().getQuery());
            }
        }

        List<AuditDetail> audits = new ArrayList<AuditDetail>();
        // Only the presence of the "disableAudit" key counts; its value is never read.
        boolean auditDisabled = msg.getMetadata().containsKey("disableAudit");
        try {
            if (msg instanceof DocumentList) {
                if (auditDisabled) {
                    // Stamp each document with a correlation id, but don't send audit messages
                    for (IngestDocument doc : (DocumentList)msg) {
                        // With auditing off, documents still get a fresh correlation id and are
                        // counted, and that id is the key keep uses for them.
                        doc.setCorrelationId(UUID.randomUUID());
                        AuditUtils.incrementDocCount(1);
                    }
                } else {
                    // Create audit records for the documents so they can be rolled back on failure
                    audits.addAll(AuditUtils.create(DocumentList.class.cast(msg), componentName, null));
                }
                // Increase the total input size of our documents
                inputSize.addAndGet(msg.getEstimatedSize());
            } else if (!auditDisabled) {
                // Messages other than document lists get one audit record, unless auditing is
                // disabled.
                audits.add(AuditUtils.create(componentName, msg, null));
            }
            // Copies are kept before dispatch, so a message that is lost after sending can still
            // be fed again.
            if (Platform.instance.isFaultTolerant()) {
                keep(msg);
            }

            // Drop first workflow from message before dispatching
            String wf = workflows.removeFirst();
            String uri = MuleDynamicModifier.queueURI(wf, wf);
            PlatformContext.get().getMessageContext().dispatchMessage(msg, uri);
            // Clearing after a successful dispatch leaves nothing for the finally block to roll
            // back.
            audits.clear();
        } catch (BradatoException e) {
            // A platform failure rolls back the audit records with its cause and is rethrown;
            // clearing stops the finally block from rolling them back a second time.
            AuditUtils.rollback(audits, e);
            audits.clear();
            throw e;
        } finally {
            // Reached with records still present only when an unchecked exception escapes, and
            // then they are rolled back with no cause.
            AuditUtils.rollback(audits, null);
            audits.clear();
        }
    }

    /**
     * Keeps a copy of a message taken in, with its workflows, so that the fault tolerant service
     * can feed it again when it is lost: a document list as one list per document, under the
     * document's correlation id, any other message under its id, the keys the loss records carry.
     */
    private void keep(IndexMessage msg) throws BradatoException {
        // For a list of three documents, three single-document clones are stored, each under the
        // correlation id of its own document.
        if (msg instanceof DocumentList) {
            for (IngestDocument doc : (DocumentList)msg) {
                DocumentList one = ((DocumentList)msg).clone();
                for (Iterator<IngestDocument> it = one.iterator(); it.hasNext();) {
                    // Documents are compared by identity, so each clone keeps only the exact
                    // document of the current loop step.
                    if (it.next() != doc) {
                        it.remove();
                    }
                }
                ftStore.put(one, doc.getCorrelationId().toString());
            }
        } else if (msg.getMessageId() != null) {
            // A message other than a document list is kept only when it has a message id.
            ftStore.put(msg, msg.getMessageId().toString());
        }
    }

    @Override
    public PlatformMessage processMessage(PlatformMessage msg) throws BradatoException {
        PlatformMessage returnVal = msg;
        if (msg instanceof IndexMessage) {
            try {
                processIndexMessage((IndexMessage)msg);
                // Returns null after a successful dispatch, because the message has already been
                // sent to its workflow queue.
                returnVal = null;
            } catch (IllegalArgumentException ex) {
                throw new BradatoException(ClientError.FATAL_CLIENT_ERROR, ex, "Fatal error for client %s on message %s", msg.getClientId(),
                                msg.getMessageId());
            }
        } else {
            // Every non-index message is rejected as ignored rather than passed on.
            throw new BradatoException(IndexWorkflowError.IGNORED_MESSAGE, "Client %s sent invalid message of type %s", msg.getClientId(), msg.getClass());
        }
        return returnVal;
    }

    @Override
    public PlatformMessage handleCgiRequest(CgiRequest cgi) throws BradatoException {
        WorkflowQueue workflows = cgi.getCgiWorkflowQueue();
        // The workflows of the target queue are required for every method, not only for delete.
        if (workflows.size() == 0) {
            throw new BradatoException(CgiApiError.MISSING_REQUIRED_PARAMETER, "%s parameter not specified", "workflows");
        }

        String method = cgi.getCgiParameter("method", null);
        if (method == null) {
            throw new BradatoException(CgiApiError.MISSING_REQUIRED_PARAMETER, "method not specified");
        }
        // The method name is lowercased, so "Commit" and "COMMIT" both select a commit.
        method = method.toLowerCase();
        IndexMessage message = null;
        if (method.equals("commit")) {
            message = new Commit();
        } else if (method.equals("optimize")) {
            message = new Optimize();
        } else if (method.equals("refresh")) {
            Commit commit = new Commit();
            // A refresh is a commit limited to real-time fields.
            commit.setMode(Commit.CommitMode.COMMIT_REAL_TIME_FIELDS);
            message = commit;
        } else if (method.equals("delete")) {
            BulkUpdate delete = new BulkUpdate(DocumentMode.DELETE);
            String queryString = cgi.getCgiParameter("query");
            // The query language defaults to "simple" when "query.type" is absent.
            String queryLanguage = cgi.getCgiParameter("query.type", "simple");
            WorkflowQueue queryWorkflows = cgi.getCgiWorkflows("query.workflows");
            if (queryString == null || queryString.length() == 0) {
                throw new BradatoException(CgiApiError.MISSING_REQUIRED_PARAMETER, "query not specified");
            }
            // A delete needs both a non-empty query and query workflows, since processIndexMessage
            // resolves the query through them.
            if (queryWorkflows.size() == 0) {
                throw new BradatoException(CgiApiError.MISSING_REQUIRED_PARAMETER, "query.workflows not specified");
            }
            delete.setQuery(queryString, queryLanguage);
            delete.setQueryWorkflowQueue(queryWorkflows);
            message = delete;
        } else {
            throw new BradatoException(CgiApiError.CGI_API_INVALID_PARAMETER, "Method '%s' not supported '%s'", method);
        }
        message.setWorkflowQueue(workflows);
        message.setClientId(cgiClientId);
        // Every CGI message gets the shared client id and the next id from the counter.
        message.setMessageId(new MessageId(cgiMessageId.incrementAndGet()));
        return message;
    }

    @Override
    public void updateRuntimeConfiguration(final Configuration cfg) {
        if (cfg != null) {
            ModelSecurityInfo securityInfo = cfg.getSecurityInfo();
            if (securityInfo != null) {
                Set<BradatoPrincipal> adminUsers = securityInfo.getAdminUsers();
                if (adminUsers != null && adminUsers.size() > 0) {
                    // Only the first principal from the set's iterator is kept; it changes only
                    // when a later configuration has a non-empty admin set.
                    adminUser = adminUsers.iterator().next();
                }
                ssl = securityInfo.isUseSSL();
            }
            // Looks up the node named by this platform instance in the topology, which the metric
            // dimensions read later.
            currentNode = cfg.getTopology().getNode(Platform.instance.getNodeName());
        }
    }


    @Override
    public void stopComponent() throws BradatoException {
        ServiceFactory.unregisterService(service);
    }


    @Override
    public void afterAllLocalInstancesStarted() throws BradatoException {
        AieServiceInfo serviceInfo = ServiceFactory.prepareServiceInfo("AIE Ingestion Service", RemoteIngestApiFactory.class, TransientTransportErrorPredicate.class);
        if (HTTPUtils.isAuthRequired()) {
            serviceInfo.addRequiredParams(AuthParams.class);
        }
        @SuppressWarnings("unchecked")
        final ServiceInstanceBuilder<AieServiceInfo> serviceBuilder = (com.bradato.service.ServiceFactory.prepareServiceInstanceBuilder(IngestApi.class.getName(), serviceInfo, Platform.instance.getPort(DefaultEndpoints.Ports.RECEIVER_PORT_OFFSET)));
        // A secure port of 0 is registered when SSL is off.
        serviceBuilder.sslPort(ssl ? Platform.instance.getPort(DefaultEndpoints.Ports.SECURE_RECEIVER_PORT_OFFSET) : 0);
        this.service = serviceBuilder.build();
        try {
            ServiceFactory.registerService(service);
        } catch (Exception e) {
            // Any registration failure is wrapped as a service registration error naming the
            // ingest API.
            throw new BradatoException(PlatformError.SERVICE_REGISTRATION_FAILURE, e, "Failed to register service %s", IngestApi.class);
        }
    }

    @Override
    public void startComponent() throws BradatoException {
        PerfmonClientRemotingServer pclient = PerfmonClientRemotingServer.current();
        // Metrics are registered only when a perfmon remoting client is present; otherwise this
        // does nothing.
        if (pclient != null) {
            pclient.registerMetricDefinitionSources("ingest", ObjectUtils.newList(new MetricDefinitionSource() {
                @Override
                public Map<MetricInstance, MetricValueSource> getAvailableMetrics() throws BradatoException {
                    Map<MetricInstance, MetricValueSource> metricsMap = new LinkedHashMap<>();

                    // Input size metric
                    Metric m = new Metric();
                    m.setName(CLIENT_INPUT_SIZE);
                    m.setDescription("Total input size of documents ingested");
                    m.setDesiredSampleInterval(60000);
                    m.setSubsystem("Ingestion");
                    m.setType(Metric.Type.TREND);
                    m.setUnits("Kilobytes");

                    MetricInstance sizeMetric = new MetricInstance();
                    sizeMetric.setMetric(m);
                    // Dimensions come from currentNode, so configuration must have been applied
                    // before metrics are requested.
                    sizeMetric.putDimension(MetricGuiHelper.InstanceDimension.nodeset.name(), currentNode.getName());
                    sizeMetric.putDimension(MetricGuiHelper.InstanceDimension.hostname.name(), currentNode.getHost());
                    MetricValueSource mvs = new MetricValueSource() {

                        @Override
                        public double getValue() {
                            // Converts bytes to kilobytes: 2048 ingested bytes report 2.0.
                            return inputSize.get() / 1024.0;
                        }

                    };
                    metricsMap.put(sizeMetric, mvs);
                    return metricsMap;
                }

                @Override
                public List<DerivedMetricDefinition> getDerivedMetrics() {
                    List<DerivedMetricDefinition> derivedMetrics = new ArrayList<DerivedMetricDefinition>();

                    Metric totalInputPerSec = new Metric();
                    totalInputPerSec.setUnits("Kilobytes Per Second");
                    totalInputPerSec.setName(CLIENT_INPUT_SIZE + ".kbpersec");
                    totalInputPerSec.setDescription("Input size per second handled by the cluster");
                    // Derives a per-second rate from the size metric with Velocity, grouped by the
                    // nodeset dimension.
                    derivedMetrics.add(new DerivedMetricDefinition(totalInputPerSec, Velocity.class.getName(), ObjectUtils.newMap("sourceName", CLIENT_INPUT_SIZE, "dimension", MetricGuiHelper.InstanceDimension.nodeset.name()), null));

                    return derivedMetrics;
                }
            }), null);
        }
    }

}
