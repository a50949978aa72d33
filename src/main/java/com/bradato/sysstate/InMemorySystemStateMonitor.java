/*
 * Tracks, in memory, what each worker thread and each component is doing, and uses that state to
 * report messages, documents and metrics. Components call startEvent/stopEvent and
 * startDocumentEvent/stopDocumentEvent on the thread doing the work. Those calls update a
 * per-thread ThreadState, keyed by thread id, and a shared ComponentRuntimeState, keyed by
 * qualified component name. Presence checks, in-flight counts and document states scan three
 * places: the queues of monitorable transports, the stashes found on component filter chains, and
 * the messages held by busy threads. Metric value sources read the component states lazily.
 * updateRuntimeConfiguration must supply a configuration before afterAieStarted,
 * getAvailableMetrics or getDerivedMetrics run, because all three dereference it.
 */
package com.bradato.sysstate;

import com.bradato.app.Bradato;
import com.bradato.app.config.Configuration;
import com.bradato.app.config.ConfigurationReference;
import com.bradato.app.config.Workflow;
import com.bradato.app.config.spring.AieStartedBean;
import com.bradato.app.config.spring.RuntimeConfigurationAware;
import com.bradato.bus.transport.Transport;
import com.bradato.esb.audit.AuditUtils;
import com.bradato.mule.AieMessageProcessorFilter;
import com.bradato.mule.AieSedaComponent;
import com.bradato.mule.avm.BradatoConnector;
import com.bradato.perfmon.client.api.MetricDefinitionSource;
import com.bradato.perfmon.client.api.MetricValueSource;
import com.bradato.platform.perfmon.derived.BinaryVelocityTrend;
import com.bradato.platform.perfmon.derived.PercentOfPeriod;
import com.bradato.platform.perfmon.derived.SumAcrossDimension;
import com.bradato.platform.perfmon.derived.Velocity;
import com.bradato.platform.perfmon.model.DerivedMetricDefinition;
import com.bradato.platform.perfmon.model.Metric;
import com.bradato.platform.perfmon.model.MetricGuiHelper;
import com.bradato.platform.perfmon.model.MetricInstance;
import com.bradato.platform.transport.MonitorableTransport;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.BradatoRuntimeException;
import com.bradato.sdk.esb.PlatformMessage;
import com.bradato.sdk.ingest.DocumentList;
import com.bradato.sdk.ingest.IngestDocument;
import com.bradato.sdk.util.BaseTypesMap;
import com.bradato.service.Platform;
import com.bradato.util.BradatoLogger;
import com.bradato.util.ObjectUtils;
import com.bradato.util.StringUtils;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This monitor computes the metrics based on data it tracks locally in memory.
 */
public class InMemorySystemStateMonitor implements SystemStateMonitor, AieStartedBean, RuntimeConfigurationAware, MetricDefinitionSource {
    /**
     * Name of the node-level count of documents seen by the ingestion api; getDerivedMetrics also
     * uses it as the source of both document-velocity definitions.
     */
    public static final String INGEST_API_DOCUMENTS = "documents";
    /**
     * getMetricName puts one of these two prefixes in front of a base name, so the same base name
     * gives a component metric and a workflow metric.
     */
    public final static String METRIC_COMPONENT_NAME_PREFIX = "component.";
    public final static String METRIC_WORKFLOW_NAME_PREFIX = "workflow.";
    public final static String METRIC_NAME_DOCS_PROCESSED = "docs";
    public final static String METRIC_NAME_MSGS_PROCESSED = "msgs";
    public final static String METRIC_NAME_PROCESSING_TIME = "processingTime";
    public final static String METRIC_NAME_SENDING_TIME = "sendingTime";
    public final static String METRIC_NAME_INPUT_WAIT_TIME = "inputWaitTime";
    /**
     * These three names are produced only as derived metrics, each computed by PercentOfPeriod
     * from a wait or processing time metric.
     */
    public final static String METRIC_NAME_PCT_BLOCKED_INPUT = "pctInWait";
    public final static String METRIC_NAME_PCT_BLOCKED_OUTPUT = "pctOutWait";
    public final static String METRIC_NAME_PCT_PROCESSING = "pctBusy";
    public final static String METRIC_NAME_DOCS_PER_SEC = "docs/sec";
    public final static String METRIC_NAME_MSGS_PER_SEC = "msgs/sec";
    public final static String METRIC_NAME_TOTAL_DOCS = "totalDocs";
    public final static String METRIC_NAME_TOTAL_PROCESSING_TIME = "totalProcessingTime";
    public final static String METRIC_NAME_TOTAL_MESSAGES = "totalMessages";
    public final static String METRIC_NAME_TOTAL_MSGS_PER_SEC = "total msgs/sec";
    public final static String METRIC_NAME_TOTAL_DOCS_PER_SEC = "total docs/sec";

    /**
     * One entry per thread that has ever reported an event, keyed by Thread id; this class only
     * adds entries, and the presence, count and document-state scans read every entry.
     */
    private final ConcurrentHashMap<Long, ThreadState> threadStates = new ConcurrentHashMap<Long, ThreadState>();

    /**
     *
     * @return a map of all known thread states
     */
    public ConcurrentHashMap<Long, ThreadState> getThreadStates() {
        // Returns the live map rather than a copy, so callers see later updates and can change its
        // contents.
        return threadStates;
    }

    /**
     * Gets or creates the state of the calling thread; every event method reaches its ThreadState
     * through here.
     */
    private ThreadState myThreadState() {
        ThreadState ts = threadStates.get(Thread.currentThread().getId());
        if (ts == null) {
            // The first time we see a thread, initialize it
            ThreadState val = new ThreadState();
            val.name = Thread.currentThread().getName();
            // putIfAbsent returns the value already stored when an entry exists, in which case the
            // freshly built state is dropped and the stored one is used.
            ts = threadStates.putIfAbsent(Thread.currentThread().getId(), val);
            if (ts == null) {
                ts = val;
            }
        }
        return ts;
    }

    /**
     * Runtime state per qualified component name, such as "fetch.spider", or "unknown--<thread
     * name>" for work outside any known component; getComponentState creates entries lazily and
     * metric value sources read them.
     */
    private final ConcurrentHashMap<String, ComponentRuntimeState> componentStates = new ConcurrentHashMap<String, ComponentRuntimeState>();

    /* (non-Javadoc)
     * @see com.bradato.sysstate.SystemStateMonitor#getComponentStates()
     */
    @Override
    public Collection<ComponentRuntimeState> getComponentStates() {
        // A live view of the map's values; components added later show up in it.
        return componentStates.values();
    }

    private static final BradatoLogger log= BradatoLogger.getLogger(InMemorySystemStateMonitor.class);

    /**
     * Divides byte counts from DefaultObjectSizer into megabytes, e.g. 2097152 bytes / 1048576 =
     * 2.0.
     */
    private static final float MEGABYTE = 1024f * 1024f;

    /**
     * True only for a DocumentList belonging to the given client that holds a document with the
     * given correlation id; null and every other message type give false, and correlationId must
     * be non-null because it is the receiver of equals.
     */
    private boolean isDocumentPresent(PlatformMessage msg, UUID clientId, UUID correlationId) {
        if (msg instanceof DocumentList) {
            DocumentList dl = (DocumentList)msg;

            // A list with no client id is not filtered out, so it can match a request from any
            // client.
            if (dl.getClientId() != null && ! dl.getClientId().equals(clientId)) {
                return false;
            }

            for (IngestDocument doc : dl) {
                if (correlationId.equals(doc.getCorrelationId())) {
                    return true;
                }
            }
        }
        return false;
    }



    /**
     * The match uses only the string form of each message's id; both arguments are required and a
     * null one raises IllegalArgumentException.
     */
    @Override
    public boolean isMessagePresent(UUID clientId, final String msgId) {
        if (clientId == null || msgId == null) {
            throw new IllegalArgumentException("clientId and msgId required");
        }

        return isPresent(clientId, new MessageChecker() {
            @Override
            public boolean checkMessage(PlatformMessage pm, Object q) {
                // Checkers must accept null, because isPresent passes a busy thread's current
                // message even when none is set.
                if (pm != null && pm.getMessageId() != null && pm.getMessageId().toString().equals(msgId)) {
                    return true;
                } else {
                    return false;
                }
            }
        });
    }

    /**
     * Looks for a document by client and correlation id anywhere a message can be held on this
     * node; a hit is logged at info level because callers use it to find documents believed lost.
     */
    @Override
    public boolean isDocumentPresent(UUID clientId, final UUID correlationId) {
        if (clientId == null || correlationId == null) {
            throw new IllegalArgumentException("clientId and correlationId required");
        }

        return isPresent(clientId, new MessageChecker() {
            @Override
            public boolean checkMessage(PlatformMessage msg, Object q) {
                // Delegates to the private overload, which does the client and correlation id
                // matching.
                if (isDocumentPresent(msg, clientId, correlationId)) {
                    log.info("Presumed lost document %s:%s present on queue/component %s", clientId, correlationId, q );
                    return true;
                } else {
                    return false;
                }
            }
        });
    }

    /**
     * Callback used by isPresent; source is the URI, stash or component name where the message was
     * found, and is used only for logging.
     */
    private static interface MessageChecker {
        public boolean checkMessage(PlatformMessage msg, Object source);
    }

    /**
     * Searches in a fixed order (transport queues, then message stashes, then busy threads) and
     * returns true at the first message the checker accepts; clientId is not consulted here, since
     * the checker does the matching.
     */
    private boolean isPresent(UUID clientId, MessageChecker checker) {

        Collection<Transport<?, ?>> transports =  BradatoConnector.getTransports();
        for (Transport<?,?> transport : transports) {
            if (transport instanceof MonitorableTransport) {
                MonitorableTransport mt = (MonitorableTransport)transport;
                for (URI uri : mt.uris() ) {
                    Iterable<PlatformMessage> messages = mt.messages(uri);
                    for (PlatformMessage msg : messages) {
                        // A null entry ends the scan of this URI only; the loop moves on to the
                        // transport's next URI.
                        if (msg == null) {
                            break;
                        } else if (checker.checkMessage(msg, uri)) {
                            PlatformMessage pm = msg;
                            log.debug("Message %s:%s is on queue %s", pm.getClientId(), pm.getMessageId(), uri);
                            return true;
                        }
                    }
                }
            }
        }

        // Stashes are the NonEsbMessageStash filters collected by initializeMessageStashes; the
        // list is empty until that has run.
        for (NonEsbMessageStash stash : nonEsbMessageStashes) {
            for (PlatformMessage msg : stash.stashedMessages()) {
                if (checker.checkMessage(msg, stash)) {
                    log.debug("Message %s:%s is on queue %s", msg.getClientId(), msg.getMessageId(), stash.stashedForComponent());
                    return true;
                }
            }
        }

        // Check the messages currently held by active threads
        for (ThreadState ts : threadStates.values()) {
            // Threads that never reported an event or that are idle hold no message worth
            // checking.
            if (ts.lastEvent != null && ts.lastEvent != ThreadState.ThreadEvent.Idle) {
                // A busy thread may go idle while it is read, so its component may already be gone
                // from the stack; the component and message are read once here.
                ThreadState.ComponentStateHolder csh = ts.peekInstanceState();
                String componentName = csh != null ? csh.getName() : null;
                PlatformMessage beingProcessed = ts.msgBeingProcessed;
                // A null message is rejected by both checkers in this class, so the log line only
                // dereferences a message that matched.
                if (checker.checkMessage(beingProcessed, componentName)) {
                    log.debug("Message %s:%s is on queue %s", beingProcessed.getClientId(), beingProcessed.getMessageId(), componentName);
                    return true;
                }
                // The message a thread is blocked sending is checked separately and reported
                // against the destination URI recorded by startEvent.
                if (checker.checkMessage(ts.msgBeingSent, ts.fromOrToUri)) {
                    log.debug("Message %s:%s is waiting for queue %s", ts.msgBeingSent.getClientId(), ts.msgBeingSent.getMessageId(), ts.fromOrToUri);
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Adds the ids of the documents in a DocumentList; null and other message types add nothing,
     * and any exception while iterating is ignored so a list changing underneath only loses some
     * ids.
     */
    private void docIdGrab(HashSet<String> ids, PlatformMessage msg) {
        try {
            if (msg instanceof DocumentList) {
                DocumentList dl = (DocumentList)msg;
                for (IngestDocument doc : dl) {
                    ids.add( doc.getId() );
                }
            }
        } catch (Exception ex) {
            // Ignored, the message may change while it is being read.
        }
    }


    /**
     * Counts distinct document ids across the same three places isPresent scans, so a document
     * that is both queued and held by a thread counts once, e.g. "a" on a queue plus "a" and "b"
     * in a thread gives 2; null queue entries do not stop this scan.
     */
    @Override
    public int getNumDocumentsInFlight() {
        HashSet<String> ids = new HashSet<String>();
        // Move all over the various structures, and count the distinct document ids.
        Collection<Transport<?, ?>> transports =  BradatoConnector.getTransports();
        for (Transport<?,?> transport : transports) {
            if (transport instanceof MonitorableTransport) {
                MonitorableTransport mt = (MonitorableTransport)transport;
                for (URI uri : mt.uris() ) {
                    Iterable<PlatformMessage> messages = mt.messages(uri);
                    for (PlatformMessage msg : messages) {
                        docIdGrab(ids, msg);
                    }
                }
            }
        }

        for (NonEsbMessageStash stash : nonEsbMessageStashes) {
            for (PlatformMessage msg : stash.stashedMessages()) {
                docIdGrab(ids, msg);
            }
        }

        // Only busy threads contribute; both the processed and the outgoing message are included.
        for (ThreadState ts : threadStates.values()) {
            if (ts.lastEvent != null && ts.lastEvent != ThreadState.ThreadEvent.Idle) {
                docIdGrab(ids, ts.msgBeingProcessed);
                docIdGrab(ids, ts.msgBeingSent);
            }
        }
        return ids.size();
    }

    /**
     * Builds one DocumentState per document id, or per non-document message keyed by its identity
     * hash. Stashed messages go in first, then queued ones, then thread-held ones, so for the same
     * id a later entry replaces or merges with an earlier one. Thread details therefore win over
     * queue details.
     */
    @Override
    public Collection<DocumentState> getDocumentStates() {

        HashMap<String, DocumentState> res = new HashMap<String, DocumentState>();

        // Working lists for the queued messages
        ArrayList<PlatformMessage> msgs = new ArrayList<PlatformMessage>(100);
        ArrayList<String> uris = new ArrayList<String>(100);
        ArrayList<String> cnames = new ArrayList<String>(100);

        // Dig out all of the transports, check all of the Uris and dump all of the messages
        Collection<Transport<?, ?>> transports =  BradatoConnector.getTransports();
        for (Transport<?,?> transport : transports) {
            if (transport instanceof MonitorableTransport) {
                // If it can be peeked, add it's messages for processing
                MonitorableTransport mt = (MonitorableTransport)transport;

                for (URI uri : mt.uris() ) {
                    Iterable<PlatformMessage> messages = mt.messages(uri);
                    for (PlatformMessage msg : messages) {
                        // As in isPresent, a null entry ends the scan of this URI.
                        if (msg == null) {
                            break;
                        } else {
                            msgs.add(msg);
                            uris.add(uri.toString());
                            cnames.add(null); //No associated workflow.component name
                        }
                    }
                }
            }
        }

        // Dig out all of the "stashed" messages and add them to the result
        for (NonEsbMessageStash stash : nonEsbMessageStashes) {
            String cname = stash.stashedForComponent();
            // Stashed messages are reported in InitialState because no thread or queue is working
            // on them.
            DocumentState.Status defaultStatus = DocumentState.Status.InitialState;
            for (PlatformMessage msg : stash.stashedMessages()) {
                if (msg instanceof DocumentList) {
                    // Only document lists are reported for stashed messages.
                    findDocumentStateFromMessage(res, null, defaultStatus, cname, msg, null);
                }
            }
        }

        // Process the messages
        for (int dlIdx=0; dlIdx < msgs.size(); dlIdx++) {
            findDocumentStateFromMessage(res, null, DocumentState.Status.Queued, cnames.get(dlIdx), msgs.get(dlIdx), uris.get(dlIdx));
        }

        // Add the messages held by the threads using the components.
        for (ThreadState ts : threadStates.values()) {
            // Dig out the associated details on active threads
            PlatformMessage beingProcessed = ts.msgBeingProcessed;
            PlatformMessage beingSent      = ts.msgBeingSent;

            // Logged for every thread, idle ones included, before the busy-thread filter below.
            log.debug("%s(%s): processed(%s), sending(%s)", ts.name, ts.lastEvent, beingProcessed, beingSent );

            if (ts.lastEvent != null && ts.lastEvent != ThreadState.ThreadEvent.Idle) {
                // The component on top of the thread's stack names the component the thread is
                // working in; an empty stack gives a null name.
                ThreadState.ComponentStateHolder csh = ts.peekInstanceState();
                String componentName = csh != null ? csh.getName() : null;
                if (beingProcessed != null) {
                    findDocumentStateFromMessage(res, ts, null, componentName, beingProcessed, null);
                }

                // The outgoing message is merged after the processed one, so for a document in
                // both the sending-side state is the one kept.
                if (beingSent != null) {
                    findDocumentStateFromMessage(res, ts, null, componentName, beingSent, null);
                }
            }
        }

        return res.values();
    }

    /**
     * Adds states for one message to res. ts is null for queued and stashed messages;
     * defaultStatus is null for thread-held messages, whose state comes from
     * updateStateFromThreadSate instead.
     */
    private void findDocumentStateFromMessage(HashMap<String, DocumentState> res, ThreadState ts, DocumentState.Status defaultStatus, String componentName, PlatformMessage pm, String uri) {
        if (pm == null) {
            return;
        }

        if ( pm instanceof DocumentList) {
            // If there is one or more documents, create a document state for each document in the entity
            DocumentList dl = (DocumentList)pm;

            // The array is sized once from size(); if the list shrinks while being read, get
            // throws, the loop stops, and the slots left null are skipped below.
            IngestDocument[] docs = new IngestDocument[ dl.size() ];
            // Grab a snap of the entries from the event, it may be updating
            for (int i = 0; i < docs.length; i++) {
                try {
                    docs[i] = dl.get(i);
                } catch (ArrayIndexOutOfBoundsException ex) {
                    docs[i] = null;
                    // The list is being changed, stop reading it.
                    break;
                }
            }

            for (IngestDocument doc : docs) {
              if (doc != null) {
                DocumentState ds = new DocumentState();
                ds.setDocumentId(doc.getId());
                ds.setComponentName(componentName);
                ds.setMessageId(dl.getMessageId());
                // Without debug logging the document size is left unset.
                if (log.isDebugEnabled()) {
                    //This may be expensive on large systems, so only compute it in debug/trace
                    ds.setDocumentSize(DefaultObjectSizer.sizeOf(doc) / MEGABYTE);
                }
                ds.setFromOrToUri(uri);
                ds.setState(defaultStatus);
                updateStateFromThreadSate(ts, ds);
                // Sizing every field is expensive, so only do it when trace is enabled
                if (log.isTraceEnabled()) {
                    StringBuilder sb = new StringBuilder();
                    sb.append( String.format( "Id: %s Size: %.2f%n", doc.getId(), ds.getDocumentSize() ) );
                    for (String nm : doc.getFieldNames()) {
                        sb.append( String.format( "  %s -> %.2f%n", nm, DefaultObjectSizer.sizeOf( doc.getField(nm) ) / MEGABYTE ) );
                    }
                    log.trace("%s", sb.toString() );
                }

                // Replace?
                DocumentState existing = res.get(ds.getDocumentId());
                if (existing == null) {
                    // Not used yet
                    res.put(ds.getDocumentId(), ds);
                } else {
                    // Already seen elsewhere - blend the thread names
                    if (componentName != null && componentName.startsWith("unknown--")) {
                        if (!StringUtils.contains(existing.getThreadName(), ds.getThreadName())) {
                            existing.setThreadName(existing.getThreadName() + "," + ds.getThreadName());
                        }
                    } else {
                        if (existing.getThreadName() != null && !existing.getThreadName().contains(ds.getThreadName())) {
                            ds.setThreadName(ds.getThreadName() + "," + existing.getThreadName());
                        }
                        res.put(ds.getDocumentId(), ds);
                    }
                }

              }
            }

        } else {
            // Otherwise create a single state representing the whole message,
            // keyed by its identity hash code.
            DocumentState ds = new DocumentState();
            ds.setComponentName(componentName);
            ds.setMessageId(pm.getMessageId());
            // Sizing a whole message is done only at trace level.
            if (log.isTraceEnabled()) {
                //This may be expensive on large systems, so only compute it in trace
                ds.setDocumentSize(DefaultObjectSizer.sizeOf(pm) / MEGABYTE);
            }
            // Don't need the package info here
            ds.setMessageClass( pm.getClass().getSimpleName().replace(pm.getClass().getPackage().getName(), ""));
            ds.setFromOrToUri(uri);
            ds.setState(defaultStatus);
            updateStateFromThreadSate(ts, ds);
            // Keying by identity hash as a decimal string keeps distinct message objects apart
            // even when they share a message id.
            res.put( ""+System.identityHashCode(pm), ds);
        }
    }

    /**
     * Copies thread details onto the state; the thread's URI overrides any queue URI already set.
     * Processing maps to MessageIsBeingProcessed, Sending to Queuing, and ProcessingDocument to
     * ProcessingDocument only for the document the thread is on (its siblings show as
     * MessageIsBeingProcessed). A null ts changes nothing, and callers only pass a thread whose
     * lastEvent is non-null, as the switch needs.
     */
    private void updateStateFromThreadSate(ThreadState ts, DocumentState ds) {
        if (ts != null) {
            ds.setFromOrToUri(ts.fromOrToUri);
            ds.setThreadType(ts.threadType);
            ds.setThreadName(ts.name);
            switch (ts.lastEvent) {
              case Processing:
                  ds.setState(DocumentState.Status.MessageIsBeingProcessed);
                  break;
              case ProcessingDocument:
                  String docId = ts.docId;
                  if (docId != null && docId.equals(ds.getDocumentId())) {
                      ds.setState(DocumentState.Status.ProcessingDocument);
                  } else {
                     ds.setState(DocumentState.Status.MessageIsBeingProcessed);
                  }
                  break;
              case Sending:
                  ds.setState(DocumentState.Status.Queuing);
                  break;
              default:
                  break;
            }
        }
    }

    /**
     * Return the performance statistics for the given component,
     * The component name should consist of both the workflow and component
     * i.e., "fetch.spider".
     *
     * If the component is unknown to the system state monitor, a state structure
     * will be allocated & auto-initialized.
     *
     * - These values are maintained and updated by calls to startEvent/stopEvent
     * - These values are not saved or persisted, they will disappear on node shutdown
     */
    public ComponentRuntimeState getComponentState(String componentName) {
        // Lazily creates the state with the component's maximum active instance count; if the
        // component lookup throws BradatoException, the count falls back to 1.
        ComponentRuntimeState cstate = componentStates.get(componentName);
        if (cstate == null) {
            // The first time we see a component, initialize it
            int maxInstances = 0;
            try {
                maxInstances = Bradato.getInstance().getSedaComponent(null, componentName).getMaxActive();
            } catch (BradatoException e) {
                if (maxInstances == 0) {
                    maxInstances = 1;
                }
            }
            ComponentRuntimeState val = new ComponentRuntimeState(componentName, maxInstances);
            // putIfAbsent keeps concurrent first calls for one name on a single shared state; the
            // loser's object is discarded.
            cstate = componentStates.putIfAbsent(componentName, val);
            if (cstate == null) {
                cstate = val;
            }
        }
        return cstate;
    }


    /**
     * Once an event takes place, services will use this method
     * to notify the system state monitor of what took place
     *
     * @param event
     *           (see ComponentEvent for details)
     * @param msg
     *           The msg passing though the service (Not the entire queue)
     * @param componentName
     *           Fully qualified component name
     * @param docIdOrUri
     *           sender/to queue detail
     */
    public void startEvent(SystemStateMonitor.ComponentEvent event, PlatformMessage msg, String componentName, String docIdOrUri) {
        // The caller's thread is the one recorded. A start in a component other than the one the
        // thread is in pushes a component entry, and stopEvent pops it only for the event that
        // pushed it, so start and stop calls must pair up on the same thread.
        ThreadState tstate = myThreadState();

        // Track the current message, separating outgoing from processed messages
        if (msg != null) {
            // The outgoing message is kept apart from the one being processed, so both stay
            // visible to the scans while a thread sends its output.
            if (event == ComponentEvent.SendingMessage) {
                tstate.msgBeingSent = msg;
            } else {
                tstate.msgBeingProcessed = msg;
            }
        }

        // Peek at the component already active on this thread
        ThreadState.ComponentStateHolder instanceState = tstate.peekInstanceState();

        // With no explicit name, the event is attributed to the component the thread is already
        // in.
        if (componentName == null && instanceState != null) {
            // No component is associated with the notification - grab from the state context.
            componentName = instanceState.getName();
        }

        // e.g. thread "main" with no component becomes "unknown--main", which the document merge
        // rule treats specially.
        if (componentName == null) {
            // No component is known at all, name it after the thread
            componentName = "unknown--" + tstate.name;
        }

        // Grab the global state of the component we just engaged
        ComponentRuntimeState cstate = getComponentState(componentName);
        // Every event pushes an entry, including events the switch below ignores, and the entry
        // remembers the event; stopEvent pops it only when called with that same event.
        tstate.pushInstanceState(cstate, event);

        // Both processing events are handled identically: the thread becomes a busy worker and the
        // component moves to Processing.
        switch (event) {
          case SystemProcessingMessage:
              tstate.threadType = DocumentState.ThreadType.Worker;
              tstate.lastEvent = ThreadState.ThreadEvent.Processing;
              cstate.changeState(InstanceState.Processing);
              break;
          case InstanceProcessingMessage:
              tstate.threadType = DocumentState.ThreadType.Worker;
              tstate.lastEvent = ThreadState.ThreadEvent.Processing;
              cstate.changeState(InstanceState.Processing);
              break;
          case SendingMessage:
              // Remember the destination of the message
              tstate.fromOrToUri = docIdOrUri;
              tstate.lastEvent = ThreadState.ThreadEvent.Sending;
              tstate.threadType = DocumentState.ThreadType.Worker;
              // The component stays in WaitingToSend until stopEvent for SendingMessage puts it
              // back to Processing.
              cstate.changeState(InstanceState.WaitingToSend);
              break;
          case TransferringToComponent:
              // Threads named after a uri are receivers, others are managers
              if (tstate.name.contains("://")) {
                  tstate.threadType = DocumentState.ThreadType.Receiver;
              } else {
                  tstate.threadType = DocumentState.ThreadType.Manager;
              }
              // Remember the uri the thread is feeding from
              tstate.fromOrToUri = docIdOrUri;
              tstate.lastEvent = ThreadState.ThreadEvent.Processing;
              // Transfers change only the thread's state, not the component's.
              break;
          default:
              break;
        }
    }

    /**
     * Once an event takes place, services will use this method
     * to notify the system state monitor of what took place
     *
     * @param event ComponentEvent
     */
    public void stopEvent(SystemStateMonitor.ComponentEvent event) {
        // Applies the end of an event to the component on top of the calling thread's stack rather
        // than looking it up by name.
        ThreadState tstate = myThreadState();
        ThreadState.ComponentStateHolder instanceState = tstate.peekInstanceState();
        // A stop with nothing pushed, such as one with no matching start, only logs and returns.
        if (instanceState == null) {
            log.debug("stopEvent (event=%s) called and component state/counter not present", event);
            return;
        }
        ComponentRuntimeState cstate = instanceState.getComponentRuntimeState();

        // Update the global state of the component
        switch (event) {
          case SystemProcessingMessage:
              // No per-document events were seen, so count every document in the message.
              if (!tstate.haveProcessedADocument && tstate.msgBeingProcessed instanceof DocumentList) {
                  for (int i=0; i < ((DocumentList)tstate.msgBeingProcessed).getSize(); i++) {
                      cstate.incrementDocumentCount();
                  }
              }
              cstate.changeState(InstanceState.Inactive);
              break;
          case InstanceProcessingMessage:
              // Messages are counted when instance processing ends, not when it starts.
              cstate.incrementMessageCount();
              break;
          case SendingMessage:
              cstate.changeState(InstanceState.Processing);
              break;
          default:
              break;
        }

        // Track the current event - dropping the outgoing
        // message once it has been sent
        switch (event) {
          case SendingMessage:
            // Once sending ends, the thread is processing again and no longer holds an outgoing
            // message.
            tstate.lastEvent = ThreadState.ThreadEvent.Processing; // "Not sending"
            tstate.msgBeingSent = null;
            break;
          default:
            break;
        }

        // Only the event that pushed this state returns the thread to idle
        if (event == instanceState.getStartingEvent()) {
            threadNowIdle(tstate);
        }
    }

    /**
      * Handle setting up idle state
      */
    private void threadNowIdle(ThreadState tstate) {
        tstate.lastEvent = ThreadState.ThreadEvent.Idle;
        tstate.docId = null;
        tstate.fromOrToUri = null;
        tstate.threadType = DocumentState.ThreadType.Unknown;
        tstate.haveProcessedADocument = false;
        // Remove the component this thread was working in
        tstate.popInstanceState();
        // The processed message is kept while outer component entries remain, since the outer
        // component is still working on it.
        if (tstate.peekInstanceState() == null) {
            // Null out the processing message
            tstate.msgBeingProcessed = null;
        }
    }

    /**
     * Rebuilds the stash list from scratch: for each component of each workflow placed on this
     * node it walks the filter chain through getNext and keeps every NonEsbMessageStash filter. A
     * failing component lookup propagates as BradatoException.
     */
    private void initializeMessageStashes(Configuration cfg) throws BradatoException {
        com.bradato.app.config.global.Node curNode = cfg.getTopology().getNode(Platform.instance.getNodeName());
        nonEsbMessageStashes.clear();
        for (Workflow wf : cfg.getWorkflows()) {
            String wfName = wf.getName();
            for (ConfigurationReference ref : wf.getReferences()) {
                if (!cfg.isComponentOnNode(curNode, wfName, ref.getName())) {
                    // only track components on this node
                    continue;
                }
                AieSedaComponent seda = Bradato.getInstance().getSedaComponent(wfName, ref.getName());
                AieMessageProcessorFilter mpFilter = seda.getDescriptor().getFilter();
                while (mpFilter != null) {
                    if (mpFilter instanceof NonEsbMessageStash) {
                        nonEsbMessageStashes.add((NonEsbMessageStash)mpFilter);
                    }
                    mpFilter = mpFilter.getNext();
                }
            }
        }
    }

    /**
     * Marks the thread as working on one document without pushing a component entry; doc must be
     * non-null. Collectors registered under componentName are notified in registration order.
     */
    @Override
    public void startDocumentEvent(PlatformMessage msg, String componentName, IngestDocument doc) {
        ThreadState tstate = myThreadState();
        tstate.msgBeingProcessed = msg;
        tstate.docId = doc.getId();
        tstate.lastEvent = ThreadState.ThreadEvent.ProcessingDocument;

        if (componentName != null) {
            // Notify any metrics collectors registered for this component
            List<MetricsCollector> tmp = metricsCollectors.get(componentName);
            if (tmp != null) {
                for (MetricsCollector mc : tmp) {
                    mc.startProcessingDocument(msg, doc);
                }
            }
        }
    }

    /**
     * The document is counted against the component on top of the thread's stack, while collectors
     * are found by the componentName argument; with no stack entry the method returns before
     * either happens.
     */
    @Override
    public void stopDocumentEvent(PlatformMessage msg, String componentName, IngestDocument doc, long durationInNano) {
        ThreadState tstate = myThreadState();

        ThreadState.ComponentStateHolder instanceState = tstate.peekInstanceState();
        if (instanceState == null) {
            log.debug("stopDocumentEvent (doc=%s) called and component state/counter not present", doc.getId());
            return;
        }

        ComponentRuntimeState cstate = getComponentState(instanceState.getName());
        cstate.incrementDocumentCount();

        // Update the ThreadState to reflect that we aren't actively processing a document now
        tstate.docId = null;
        tstate.lastEvent = ThreadState.ThreadEvent.Processing;
        // Tells stopEvent for SystemProcessingMessage that documents were counted individually, so
        // it must not count the whole list again.
        tstate.haveProcessedADocument = true;

        List<MetricsCollector> tmp = componentName != null ? metricsCollectors.get(componentName) : null;
        if (tmp != null) {
            for (MetricsCollector mc : tmp) {
                mc.stopProcessingDocument(msg, doc, durationInNano);
            }
        }
    }

    /**
     * Collector lists per qualified component name, appended to by
     * registerMetricsCollectorForComponent and read by the document events and the query methods.
     */
    private final ConcurrentHashMap<String, List<MetricsCollector>> metricsCollectors = new ConcurrentHashMap<String, List<MetricsCollector>>();
    /**
     * Filled by initializeMessageStashes and scanned by the presence, count and document-state
     * methods.
     */
    private final List<NonEsbMessageStash> nonEsbMessageStashes = new ArrayList<NonEsbMessageStash>();
    /**
     * Null until updateRuntimeConfiguration runs; a later call triggers a rebuild of the stashes.
     */
    private Configuration runtimeCfg = null;
    private static final long COMPONENT_STATE_SAMPLE_INTERVAL = 60000L;

    /**
     * Synchronized so concurrent registrations for one component append to the same list;
     * registering the same collector twice adds it twice.
     */
    @Override
    public synchronized void registerMetricsCollectorForComponent(String fullyQualifiedComponentName, MetricsCollector metricsCollector) {
        List<MetricsCollector> tmp = metricsCollectors.get(fullyQualifiedComponentName);
        if (tmp == null) {
            // The first time we see a component, initialize it
            List<MetricsCollector> val = new ArrayList<MetricsCollector>();
            tmp = metricsCollectors.putIfAbsent(fullyQualifiedComponentName, val);
            if (tmp == null) {
                tmp = val;
            }
        }
        tmp.add( metricsCollector );
    }

    /**
     * Builds the stash list once the platform has started, using the configuration set by
     * updateRuntimeConfiguration.
     */
    @Override
    public void afterAieStarted() throws BradatoException {
        initializeMessageStashes(runtimeCfg);
    }

    /**
     * The first call only stores the configuration, and afterAieStarted builds the stashes later;
     * any later call rebuilds them at once, wrapping a lookup failure in BradatoRuntimeException.
     */
    @Override
    public void updateRuntimeConfiguration(Configuration cfg) {
        boolean inDynamicChange = false;
        if (runtimeCfg != null) {
            inDynamicChange = true;
        }
        runtimeCfg = cfg;
        if (inDynamicChange) {
            //runtime config has changed, reinitialize
            try {
                initializeMessageStashes(runtimeCfg);
            } catch (BradatoException e) {
                throw new BradatoRuntimeException(e);
            }
        }
    }

    /**
     * A copy, so later registrations do not change the returned list.
     */
    public List<String> getRegisteredMetricComponents() {
        return new ArrayList<String>( metricsCollectors.keySet() );
    }

    /**
     * Matches the exact class only, so a subclass of the requested collector class is not
     * returned; the first match in registration order wins.
     */
    private MetricsCollector findFirstMetricsCollectorInRegistry(String fullyQualifiedComponentName, Class<? extends MetricsCollector> metricsCollectorClass) {
        List<MetricsCollector> tmp = metricsCollectors.get(fullyQualifiedComponentName);
        if (tmp == null) {
            return null;
        }

        // Return the first collector of exactly the requested class
        for (MetricsCollector mc : tmp) {
            if (metricsCollectorClass == mc.getClass()) {
                return mc;
            }
        }

        return null;
    }

    /**
     * Returns null when the component has no collector of that class.
     */
    @Override
    public BaseTypesMap<String, Object> getCollectedMetricsForComponent(
            String fullyQualifiedComponentName, Class<? extends MetricsCollector> metricsCollectorClass) {
        MetricsCollector mc = findFirstMetricsCollectorInRegistry(fullyQualifiedComponentName, metricsCollectorClass);
        if (mc == null) {
            return null;
        }
        return mc.getCollectedMetrics();
    }

    /**
     * Unlike the lookup above, every collector of the exact class is cleared, not just the first.
     */
    @Override
    public void clearCollectedMetricsForComponent(
            String fullyQualifiedComponentName,
            Class<? extends MetricsCollector> metricsCollectorClass) {

        List<MetricsCollector> tmp = metricsCollectors.get(fullyQualifiedComponentName);
        if (tmp == null) {
            return;
        }

        // Clear every collector of exactly the requested class
        for (MetricsCollector mc : tmp) {
            if (metricsCollectorClass == mc.getClass()) {
                mc.clearCollectedMetrics();
            }
        }

        return;
    }

    /**
     * Publishes the node's ingestion document count first, then metrics for each workflow on this
     * node; the LinkedHashMap keeps that insertion order. Value sources read component state at
     * sample time and give 0 for a component that has not reported any event yet.
     */
    public Map<MetricInstance, MetricValueSource> getAvailableMetrics()
            throws BradatoException {
        com.bradato.app.config.global.Node currentNode = runtimeCfg.getTopology().getNode(Platform.instance.getNodeName());

        Map<MetricInstance, MetricValueSource> metricsMap = new LinkedHashMap<MetricInstance, MetricValueSource>();
        Metric m = new Metric();
        m.setName(INGEST_API_DOCUMENTS);
        m.setDescription("Total documents seen by the ingestion api for this node since the node was started");
        m.setDesiredSampleInterval(30 * 1000l);
        m.setSubsystem("Ingestion");
        m.setType(Metric.Type.TREND);
        m.setUnits("Documents");
        MetricInstance docMetric = new MetricInstance();
        docMetric.setMetric(m);
        docMetric.putDimension(MetricGuiHelper.InstanceDimension.nodeset.name(), currentNode.getName());
        docMetric.putDimension(MetricGuiHelper.InstanceDimension.hostname.name(), currentNode.getHost());
        MetricValueSource mvs = new MetricValueSource() {
            @Override
            public double getValue() {
                return AuditUtils.getCreatedDocCount();
            }
        };
        metricsMap.put(docMetric, mvs);

        for (final Workflow wf : runtimeCfg.getWorkflows()) {
            if (!runtimeCfg.isWorkflowOnNode(currentNode, wf.getName())) {
                continue;
            }
            // Every workflow except "admin" also gets workflow-level metrics.
            final boolean wfOnly = wf.getName().equals("admin") ? false : true;

            // Workflow-level metrics reuse component state: input wait from the first component,
            // and sending time and counts from the last. For example, references [fetch, parse,
            // index] give fetch's input wait and index's sends, docs and msgs. These are added
            // even when those components are not on this node.
            if (wfOnly ){
                createInputWaitInstance(metricsMap, wf, wf.getReferences().get(0), true );
                createSendInstance(metricsMap, wf, wf.getReferences().get( wf.getReferences().size() -1), true );
                createInstances(metricsMap, wf, wf.getReferences().get( wf.getReferences().size() -1), true );
            }

            // Component-level metrics cover only components placed on this node.
            for (final ConfigurationReference ref : wf.getReferences()) {
                if (!runtimeCfg.isComponentOnNode(currentNode, wf.getName(), ref.getName())) {
                    continue;
                }
                createInputWaitInstance(metricsMap, wf, ref, false );
                createSendInstance(metricsMap, wf, ref, false );
                createInstances(metricsMap, wf, ref, false );
            }

        }
        return metricsMap;

    }

    /**
     * The value is the component's accumulated input wait time in milliseconds, read from
     * componentStates on each sample.
     */
    private void createInputWaitInstance(Map<MetricInstance, MetricValueSource> metricsMap, final Workflow wf, final ConfigurationReference ref, boolean wfOnly) {
        String descType = wfOnly ? "workflow" : "component" ;
        MetricInstance wmi = createInstance(wf, ref, METRIC_NAME_INPUT_WAIT_TIME, Metric.Type.COMBINEDTREND, "Milliseconds", wfOnly);
        wmi.getMetric().setDescription( "The amount of time this " + descType + " has been blocked waiting on input messages from the previous stage/worklfow" );
        metricsMap.put(wmi, new MetricValueSource() {
            @Override
            public double getValue() {
                // The qualified name is recomputed on each sample, so a state created after
                // registration is still found.
                ComponentRuntimeState state = componentStates.get(wf.getQualifiedName(ref));
                return state == null ? 0 : state.getInputWaitTime();
            }
        });

    }
    /**
     * The value is the component's accumulated time blocked sending, in milliseconds.
     */
    private void createSendInstance(Map<MetricInstance, MetricValueSource> metricsMap, final Workflow wf, final ConfigurationReference ref, boolean wfOnly) {
        String descType = wfOnly ? "workflow" : "component" ;
        MetricInstance wmi = createInstance(wf, ref, METRIC_NAME_SENDING_TIME, Metric.Type.COMBINEDTREND, "Milliseconds", wfOnly);
        wmi.getMetric().setDescription( "The amount of time this " + descType + " has been blocked trying to send messages to the next stage/worklfow" );
        metricsMap.put(wmi, new MetricValueSource() {
            @Override
            public double getValue() {
                ComponentRuntimeState state = componentStates.get(wf.getQualifiedName(ref));
                return state == null ? 0 : state.getSendingTime();
            }
        });

    }

    /**
     * Document counts are published only for INGEST workflows, message counts always, and
     * processing time only per component.
     */
    private void createInstances(Map<MetricInstance, MetricValueSource> metricsMap, final Workflow wf, final ConfigurationReference ref, boolean wfOnly) {
        String descType = wfOnly ? "workflow" : "component" ;

        if (wf.getWorkflowUse() == Workflow.WorkflowUse.INGEST) {
            MetricInstance wmi = createInstance(wf, ref, METRIC_NAME_DOCS_PROCESSED, Metric.Type.COMBINEDTREND, "Documents", wfOnly);
            wmi.getMetric().setDescription( "The number of documents processed by this " + descType + " since the node was started" );
            metricsMap.put(wmi, new MetricValueSource() {

                @Override
                public double getValue() {
                    ComponentRuntimeState state = componentStates.get(wf.getQualifiedName(ref));
                    return state == null ? 0 : state.getDocumentsProcessed();
                }
            });
        }

        MetricInstance wmi = createInstance(wf, ref, METRIC_NAME_MSGS_PROCESSED, Metric.Type.COMBINEDTREND, "Messages", wfOnly);
        wmi.getMetric().setDescription( "The number of messages processed by this " + descType + " since the node was started" );
        metricsMap.put(wmi, new MetricValueSource() {
            @Override
            public double getValue() {
                ComponentRuntimeState state = componentStates.get(wf.getQualifiedName(ref));
                return state == null ? 0 : state.getMessagesProcessed();
            }
        });
        if (!wfOnly) {
            // Processing time is only reported per component
            wmi = createInstance(wf, ref, METRIC_NAME_PROCESSING_TIME, Metric.Type.COMBINEDTREND, "Milliseconds", wfOnly);
            wmi.getMetric().setDescription( "The amount of time this component has spent processing messages");
            metricsMap.put(wmi, new MetricValueSource() {
                @Override
                public double getValue() {
                    ComponentRuntimeState state = componentStates.get(wf.getQualifiedName(ref));
                    return state == null ? 0 : state.getProcessingTime();
                }
            });
        }
    }

    /**
     * Every metric built here has a 60 second sample interval and a prefixed name, e.g.
     * "component.msgs".
     */
    private Metric createMetric(String name, Metric.Type t, String units, boolean wfOnly) {
        Metric m = new Metric();
        m.setName(getMetricName(name, wfOnly));
        m.setDesiredSampleInterval(60 * 1000l);
        m.setSubsystem("Ingestion");
        m.setType(t);
        m.setUnits(units);
        return m;
    }

    /**
     * The nodeset dimension is added only for types other than COMBINEDTREND; every caller in this
     * class passes COMBINEDTREND, so these instances carry workflow, component (per component
     * only) and workflow type.
     */
    private MetricInstance createInstance(Workflow wf, ConfigurationReference ref, String name, Metric.Type t, String units, boolean wfOnly) {
        Metric m = createMetric(name, t, units, wfOnly);
        MetricInstance mi = new MetricInstance();
        mi.setMetric(m);

        if (t != Metric.Type.COMBINEDTREND) {
            mi.putDimension(MetricGuiHelper.InstanceDimension.nodeset.name(), Platform.instance.getNodeName());
        }
        mi.putDimension(MetricGuiHelper.InstanceDimension.workflow.name(), wf.getName());
        if (!wfOnly) {
            mi.putDimension(MetricGuiHelper.InstanceDimension.component.name(), ref.getName() );
        }
        mi.putDimension(MetricGuiHelper.InstanceDimension.workflowType.name(), wf.getTypeAsString());
        return mi;
    }

    /**
     * e.g. ("docs", true) gives "workflow.docs" and ("docs", false) gives "component.docs".
     */
    public static String getMetricName(String name, boolean wfOnly) {
        return String.format("%s%s", wfOnly ? METRIC_WORKFLOW_NAME_PREFIX : METRIC_COMPONENT_NAME_PREFIX, name);
    }

    /**
     * Builds derived definitions at one level: percent of the period blocked on input, blocked on
     * output and busy, plus message and document rates per second of processing time. Since
     * createInstances publishes processing time only per component, the workflow level first gets
     * its processingTime from a sum over components, which its rates and pctBusy then use.
     */
    private void createDerivedMetrics(List<DerivedMetricDefinition> derivedMetrics, boolean wfOnly) {
        derivedMetrics.add( PercentOfPeriod.createdDerivedDefinition(getMetricName(METRIC_NAME_PCT_BLOCKED_INPUT,wfOnly), getMetricName(METRIC_NAME_INPUT_WAIT_TIME, wfOnly)));
        derivedMetrics.add( PercentOfPeriod.createdDerivedDefinition(getMetricName(METRIC_NAME_PCT_BLOCKED_OUTPUT,wfOnly), getMetricName(METRIC_NAME_SENDING_TIME, wfOnly)));

        if (wfOnly) {
            // Workflow only specializations.
            Metric template = null;
            template = new Metric();
            template.setName( getMetricName(METRIC_NAME_PROCESSING_TIME, true));
            template.setUnits("Milliseconds");
            template.setType(Metric.Type.TREND);
            template.setDescription( "The total amount of time this workflow has spent processing messages cluster wide" );
            // Sums component.processingTime over the workflow dimension, grouped by workflow, and
            // copies the workflowType dimension to the result.
            derivedMetrics.add(new DerivedMetricDefinition(template, SumAcrossDimension.class.getName(),
                    ObjectUtils.newMap("sourceName", getMetricName(METRIC_NAME_PROCESSING_TIME, false),
                                       "dimension", MetricGuiHelper.InstanceDimension.workflow.name(),
                                       "groupBy", MetricGuiHelper.InstanceDimension.workflow.name(),
                                       "sourceDimensionsToCopy", "workflowType"), null));
        }

        Metric template = new Metric();
        template.setName( getMetricName(METRIC_NAME_MSGS_PER_SEC, wfOnly));
        template.setUnits( "Messages Per Second");
        template.setDescription("Number of messages processed per second of activity");
        // BinaryVelocityTrend takes the message count as the first operand and processing time as
        // the second.
        derivedMetrics.add(new DerivedMetricDefinition(template, BinaryVelocityTrend.class.getName(),
                ObjectUtils.newMap("op1Name", getMetricName(METRIC_NAME_MSGS_PROCESSED, wfOnly),
                        "op2Name", getMetricName(METRIC_NAME_PROCESSING_TIME, wfOnly)), null));

        template = new Metric();
        template.setName( getMetricName(METRIC_NAME_DOCS_PER_SEC, wfOnly));
        template.setUnits( "Documents Per Second");
        template.setDescription("Number of documents processed per second of activity");
        derivedMetrics.add(new DerivedMetricDefinition(template, BinaryVelocityTrend.class.getName(),
                ObjectUtils.newMap("op1Name", getMetricName(METRIC_NAME_DOCS_PROCESSED, wfOnly),
                        "op2Name", getMetricName(METRIC_NAME_PROCESSING_TIME, wfOnly)), null));


        // pctBusy is built from a plain name rather than a full template, with only its source
        // metric as a parameter.
        derivedMetrics.add( new DerivedMetricDefinition(getMetricName(METRIC_NAME_PCT_PROCESSING, wfOnly), PercentOfPeriod.class.getName(),
                    ObjectUtils.newMap("sourceName", getMetricName(METRIC_NAME_PROCESSING_TIME, wfOnly)) ) );
    }

    /**
     * The cluster-wide documents-per-second definition is always included; the node rate only when
     * this node is in the topology. Workflow-level definitions are added once if any non-admin
     * workflow runs here, and component-level ones always.
     */
    public List<DerivedMetricDefinition> getDerivedMetrics() {
        com.bradato.app.config.global.Node currentNode = runtimeCfg.getTopology().getNode(Platform.instance.getNodeName());
        List<DerivedMetricDefinition> derivedMetrics = new ArrayList<DerivedMetricDefinition>();
        Metric totalDpsTemplate = new Metric();
        // Rate over all nodes
        totalDpsTemplate.setUnits("Documents Per Second");
        totalDpsTemplate.setName(MetricGuiHelper.MetricName.totalDps.name());
        totalDpsTemplate.setDescription("Documents per second seen across the entire cluster");

        Metric nodeDpsTemplate = new Metric();
        // This is just this node's instance rate
        nodeDpsTemplate.setUnits("Documents Per Second");
        nodeDpsTemplate.setName("dps");
        nodeDpsTemplate.setDescription("Documents per second seen on this node");

        derivedMetrics.add(new DerivedMetricDefinition(totalDpsTemplate, Velocity.class.getName(),
                ObjectUtils.newMap("sourceName", INGEST_API_DOCUMENTS,
                                   "dimension", MetricGuiHelper.InstanceDimension.nodeset.name()), null));
        // A node missing from the topology gets neither the node rate nor the workflow-level
        // definitions.
        if (currentNode != null) {
            derivedMetrics.add(new DerivedMetricDefinition(nodeDpsTemplate, Velocity.class.getName(),
                    ObjectUtils.newMap("sourceName", INGEST_API_DOCUMENTS,
                                       "dimension", MetricGuiHelper.InstanceDimension.nodeset.name(),
                                       "dimensionValue", currentNode.getName()), null));

            for (final Workflow wf : runtimeCfg.getWorkflows()) {
                if (!runtimeCfg.isWorkflowOnNode(currentNode, wf.getName())) {
                    continue;
                }

                final boolean wfOnly = wf.getName().equals("admin") ? false : true;

                if (wfOnly){
                    createDerivedMetrics(derivedMetrics, wfOnly);
                    // The workflow-level definitions do not depend on the workflow, so one set
                    // covers every workflow and the loop stops at the first.
                    break;
                }
            }
        }

        // Component-level definitions are added unconditionally, even when this node is not in the
        // topology.
        createDerivedMetrics(derivedMetrics, false);
        return derivedMetrics;
    }


}
