/*
 * Scans a client's audit detail records to find items that were opened (CREATED or FOUND) more
 * often than they were closed (COMPLETED, DROP or LOST), or closed more often than they were
 * opened. For such items it writes LOST or FOUND audit records and rebuilds the client's audit
 * summary. afterPropertiesSet hands this bean to ActiveClientPoller as the queue consumer, and
 * each client id then delivered to consumeMessage runs checkClientForLoss. That method feeds every
 * detail record through LossDetectionResult.processDetailRecord, stores the highest sequence seen,
 * runs checkLossInfo for documents and then for messages, and replaces the stored summary if it
 * differs. Curator connection changes toggle the suspended flag, and errors while talking to
 * remote nodes drop the listener until a timer reassigns it.
 */
package com.bradato.admin.beans;

import com.bradato.admin.api.DiagnosticsApi;
import com.bradato.esb.audit.AuditDetailBuilder;
import com.bradato.platform.perfmon.PeriodicGlobalRunnable;
import com.bradato.platform.store.audit.ActiveClientPoller;
import com.bradato.platform.store.audit.AieSystemAuditApi;
import com.bradato.platform.store.audit.AuditReaderUtils;
import com.bradato.platform.store.audit.DefaultAuditClientSummary;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.BradatoRuntimeException;
import com.bradato.sdk.client.EventStoreApi;
import com.bradato.sdk.client.audit.AuditClientSummary;
import com.bradato.sdk.client.audit.AuditDetail;
import com.bradato.sdk.client.audit.AuditReaderApi;
import com.bradato.sdk.client.audit.AuditWriterApi;
import com.bradato.sdk.error.PlatformError;
import com.bradato.sdk.error.StoreError;
import com.bradato.sdk.esb.ProcessingResultCode;
import com.bradato.sdk.event.SystemEvent;
import com.bradato.service.Platform;
import com.bradato.service.ServiceFactory;
import com.bradato.util.BradatoLogger;
import com.bradato.util.IOUtils;
import com.google.common.annotations.VisibleForTesting;

import it.unimi.dsi.fastutil.objects.Object2LongArrayMap;

import java.io.Closeable;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.recipes.queue.QueueConsumer;
import org.apache.curator.framework.state.ConnectionState;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

/**
 * A class that executes as a global object, looking for clients with data lost without reason in the
 * audit logs.
 */
public class LossDetectionBean implements InitializingBean, DisposableBean, QueueConsumer<UUID>, Closeable, PeriodicGlobalRunnable {

    /**
     * Closeable returned by listenForLostDetectionRound; null before init, after close and during
     * a reset, and consumeMessage then rejects every client id.
     */
    private Closeable listener;
    /**
     * True between a SUSPENDED and a RECONNECTED connection state; while set, consumeMessage
     * refuses to scan.
     */
    private boolean suspended = false;
    private ActiveClientPoller poller = new ActiveClientPoller();
    private BradatoLogger log = BradatoLogger.getLogger(LossDetectionBean.class);
    /**
     * Milliseconds that resetLossDetection waits before listening again; 30000 is 30 seconds.
     */
    public static final long DEFAULT_RESET_TIME_AFTER_ERROR = 30000;
    public static final String RESET_TIME_AFTER_ERROR_PROP = "bradato.ft.loss.detection.reset.time";
    /**
     * Read once per instance from the system property, falling back to the default when it is
     * unset or not a valid long.
     */
    private final long lossDetectionResetTime = Long.getLong(RESET_TIME_AFTER_ERROR_PROP, DEFAULT_RESET_TIME_AFTER_ERROR);

    public LossDetectionBean() {
        super();
    }

    @Override
    public synchronized void stateChanged(CuratorFramework client, ConnectionState newState) {
        // Any connection state not listed leaves the listener and the suspended flag unchanged.
        switch(newState) {
        case LOST:
            // We've lost the connection to curator entirely, clear the listener, and re-wire it up
            try {
                // assignListener closes the old listener before registering a new one; its checked
                // exception is rethrown unchecked because stateChanged cannot declare it.
                assignListener();
            }
            catch (BradatoException ex) {
                throw new BradatoRuntimeException(ex);
            }
            break;
        
        case SUSPENDED:
            suspended = true;
            break;

        case RECONNECTED:
            suspended = false;
            break;
        }
    }

    @Override
    public synchronized void consumeMessage(UUID clientId) throws Exception {
        
        // Rejects the client id with an exception instead of scanning while the connection is
        // suspended or the listener has been dropped.
        if (suspended) {
            throw new BradatoException(PlatformError.FAILED_LOST_TRIGGER, "Connection is suspended; not triggering lost detection for client %s", clientId);
        }
        else if (listener == null) {
            throw new BradatoException(PlatformError.FAILED_LOST_TRIGGER, "Loss detection handling suspended due to errors, client %s", clientId);
        }
        checkClientForLoss(clientId);
    }

    /** 
     * (re-)assign the listener for 'Detect Lost Work' messages
     */
    private synchronized void assignListener() throws BradatoException {
        // Closing first means at most one listener is held at a time; the method is synchronized
        // so the timer thread and stateChanged cannot interleave two reassignments.
        close();
        listener = ActiveClientPoller.listenForLostDetectionRound(this);
    }

    @Override
    public void destroy() throws Exception {
        close();
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        // Spring calls this after configuration, which starts this bean receiving loss-detection
        // rounds.
        assignListener();
    }

    @Override
    public void close() {
        // The null check makes repeated close calls (from destroy, assignListener or stateChanged)
        // harmless.
        if (listener != null) {
            IOUtils.close(listener);
            listener = null;
        }
    }

    @Override
    public void run() {
        poller.run();
    }

    @Override
    public long getDelay() {
        // The poller's interval is divided by 1000 with integer division, e.g. 60000 gives 60;
        // delay and period use the same value, so the first run comes one full period after
        // scheduling.
        return poller.getLossDetectionPollingInterval() / 1000;
    }

    @Override
    public long getPeriod() {
        return poller.getLossDetectionPollingInterval() / 1000;
    }
 
    /**
     * Per-item tally: cnt goes up by one for CREATED or FOUND and down by one for COMPLETED, DROP
     * or LOST, so after a full scan a positive cnt means still outstanding and a negative cnt
     * means closed more often than opened.
     */
    public static class LossInfoUnit {
        final UUID correlationId;
        final String id;
        final String messageClass;
        long cnt = 0;
        /**
         * Starts at -1 so the first record with a non-negative sequence sets maxSeq and lastNode;
         * lastNode is the node checkForLost asks about the item.
         */
        long maxSeq = -1;
        String lastNode = null;
        /**
         * stillProcessing and sentLost are set by checkForLost, and sentFound by noteAsFound;
         * checkLossInfo reads them afterwards.
         */
        boolean stillProcessing = false;
        boolean sentLost = false;
        boolean sentFound = false;

        @Override
        public String toString() {
            return "LossInfoUnit [id=" + id + ", cnt=" + cnt
                   + ", lastNode=" + lastNode + ", stillProcessing=" + stillProcessing + ", sentLost=" + sentLost
                   + ", sentFound=" + sentFound + ", maxSeq=" + maxSeq + "]";
        }

        public LossInfoUnit(String id, UUID correlationId, String messageClass) {
            this.id = id;
            this.correlationId = correlationId;
            this.messageClass = messageClass;
        }
    }

    /**
     * One LossInfo covers documents and another covers messages; lostCnt and foundCnt are filled
     * in by the first pass of checkLossInfo.
     */
    public class LossInfo {
        final boolean isDoc;
        int lostCnt = 0;
        int foundCnt = 0;

        /**
         * Document units are keyed by correlation id and message units by detail id.
         */
        HashMap<String,LossInfoUnit> infos = new HashMap<String,LossInfoUnit>();

        public LossInfo(boolean isDoc) {
            this.isDoc = isDoc;
        }

        private String tag() {
            return isDoc?"documents":"messages";
        }

        @Override
        public String toString() {
            return "LossInfo [tag=" + tag() + ", lostCnt=" + lostCnt + ", foundCnt="
                   + foundCnt + ", infos=" + infos + "]";
        }

        
    }

    /**  Track what we've read in the audit log for a particular client.
     *
     */
    public class LossDetectionResult {
        final  LossInfo docInfo = new LossInfo(true);
        final LossInfo msgInfo = new LossInfo(false);
        final DefaultAuditClientSummary summary;
        final long prevMaxSequenceConsideredForLossDetection;
        /**
         * Stays -1 if the client has no detail records, and that -1 is then stored as the client's
         * last loss-detection sequence.
         */
        long maxSequenceConsideredForLossDetection = -1;

        @Override
        public String toString() {
            return "LossDetectionResult [docInfo=" + docInfo + ", msgInfo=" + msgInfo + "]";
        }

        /**
         * firstSequenceId starts at Long.MAX_VALUE so the first Math.min takes the record's value;
         * the previous round's sequence is read before the scan because checkClientForLoss
         * overwrites it afterwards.
         */
        public LossDetectionResult(UUID clientId) throws BradatoException {
            summary = new DefaultAuditClientSummary(clientId);
            summary.setFirstSequenceId(Long.MAX_VALUE);
            // Each count map starts holding only the key "all" at 0.
            summary.setMsgsCompleted(initMap());
            summary.setMsgsDropped(initMap());
            summary.setMsgsFound(initMap());
            summary.setMsgsSent(initMap());
            prevMaxSequenceConsideredForLossDetection = ServiceFactory.getService(AieSystemAuditApi.class).getLastLossDetectionSequence(clientId);
        }

        public DefaultAuditClientSummary calculatedSummary() {
            return summary;
        }
        
        /**
         * Called once for each detail record by the collector in checkClientForLoss; summary
         * totals and per-item tallies are built in the same pass.
         */
        public void processDetailRecord(AuditDetail dtl) {
            // Compute the summary
            summary.setLastSequenceId(Math.max(summary.getLastSequenceId(),dtl.getSequenceId()));
            summary.setFirstSequenceId(Math.min(summary.getFirstSequenceId(), dtl.getSequenceId()));
            summary.setLastAction(Math.max(summary.getLastAction(),  dtl.getDate().getTime()));
            summary.setFirstAction(Math.min(summary.getFirstAction(), dtl.getDate().getTime()));

            maxSequenceConsideredForLossDetection = Math.max(maxSequenceConsideredForLossDetection, dtl.getSequenceId());

            LossInfoUnit info;
            // Is this a message or a document
            if (dtl.getMessageClass() == null) {
                UUID correlationId = dtl.getCorrelationId();
                if (correlationId == null) {
                    log.error(PlatformError.CODE_ERROR, "Audit detail record does not contain correlationId: %s", dtl);
                    return;
                }
                
                info = docInfo.infos.get(correlationId.toString());
                if (info == null) {
                    info = new LossInfoUnit(dtl.getId(), correlationId, null);
                    docInfo.infos.put(correlationId.toString(),info);
                }
            }
            else {
                info = msgInfo.infos.get(dtl.getId());
                if (info == null) {
                    info = new LossInfoUnit(dtl.getId(), null, dtl.getMessageClass());
                    msgInfo.infos.put(dtl.getId(),info);
                }
            }

            // Keeps the node that wrote the highest-sequence record for the item, so the most
            // recent handler is the one asked whether it is still processing.
            if (dtl.getSequenceId() > info.maxSeq) {
                info.maxSeq = dtl.getSequenceId();
                info.lastNode = dtl.getNode();
            }

            // Result codes without a case here change neither the summary nor cnt.
            switch (dtl.getResultCode()) {
            case NOT_HANDLED:
                summary.setNotHandledCount(summary.getNotHandledCount() + 1L);
                break;

            case OK:
                summary.setOkCount(summary.getOkCount() + 1L);
                break;

            case WARN:
                summary.setWarningCount(summary.getWarningCount() + 1L);
                break;

            case FAIL:
                summary.setFailureCount(summary.getFailureCount() + 1L);
                break;
 
            // CREATED splits three ways: a message, a child document (component set) or a
            // top-level document.
            case CREATED:
                if (dtl.getMessageClass() != null) {
                    increment(summary.getSentMessageCounts(), dtl.getMessageClass(), 1);
                }
                else if (dtl.getComponent() != null) {
                    // Created child doc
                    summary.childDocumentAdds += 1;
                }
                else {
                    summary.setDocumentAdds(summary.getDocumentAdds() + 1L);
                }
                // Worked example: CREATED then COMPLETED leaves cnt 0; CREATED alone leaves 1, so
                // checkForLost runs; CREATED, COMPLETED, LOST leaves -1, so a FOUND record may be
                // written.
                info.cnt++;
                break;

            case FOUND:
                if (dtl.getMessageClass() != null) {
                    increment(summary.getFoundMessageCounts(), dtl.getMessageClass(), 1);
                }
                else {
                    summary.setFoundCount(summary.getFoundCount() + 1L);
                }
                info.cnt++;
                break;
                
            case COMPLETED:
                if (dtl.getMessageClass() != null) {
                    increment(summary.getCompletedMessageCounts(), dtl.getMessageClass(), 1);
                }
                else {
                    summary.setCompletedCount(summary.getCompletedCount() + 1L);
                }
                // COMPLETED, DROP and LOST each close one opening, so cnt falls by one.
                info.cnt--;
                break;
                
            case DROP:
                if (dtl.getMessageClass() != null) {
                    increment(summary.getDroppedMessageCounts(), dtl.getMessageClass(), 1);
                }
                else {
                    summary.setDropCount(summary.getDropCount() + 1L);
                }
                info.cnt--;
                break;
                
            case LOST:
                if (dtl.getMessageClass() != null) {
                    increment(summary.getLostMessageCounts(), dtl.getMessageClass(), 1);
                }
                else {
                    summary.setLostCount(summary.getLostCount() + 1L);
                }
                
                info.cnt--;
                break;
                    
            // REFEED is counted only for documents and does not change cnt.
            case REFEED:
                if (dtl.getMessageClass() == null) {
                    summary.setRefeedCount(summary.getRefeedCount() + 1L);
                }
                break;
            }
        }

        /**
         * A missing key counts as 0, so the first increment for a class stores l.
         */
        private void increment(Map<String, Long> counts, String messageClass, long l) {
            Long cur = counts.get(messageClass);
            if (cur == null) {
                cur = 0L;
            }
            counts.put(messageClass, cur+l);
        }
    }

    private Object2LongArrayMap<String> initMap() {
        Object2LongArrayMap<String> map  = new Object2LongArrayMap<String>();
        map.put("all", 0L);
        return map;
    }

    /** 
     * Check for data that is either lost or found in the client log
     */
    @VisibleForTesting
    public LossDetectionResult checkClientForLoss(UUID clientId) throws BradatoException {
        AuditClientSummary summary = ServiceFactory.getService(AuditReaderApi.class).getSummary(clientId);
        if (summary == null) return null;
        // This event is posted on every scan, before anything is known to be lost.
        final SystemEvent event = new SystemEvent(SystemEvent.Severity.SYS_WARN,"Ingestion", "Running loss detection");
        event.setNodeset(Platform.instance.getNodeName());
        event.addMetadata("clientId",clientId.toString());
        ServiceFactory.getService(EventStoreApi.class).addEvent(event);
        
        final LossDetectionResult ldr = new LossDetectionResult(clientId);

        log.info("Scanning audit logs.  Current state: %s",summary);
        // The collector returns true each time so that every record for the client is read.
        AuditReaderUtils.getAll(new AuditReaderUtils.AuditCollector() {

            @Override
            public boolean collect(int index, AuditDetail detail) {
                ldr.processDetailRecord(detail);
                return true;
            }
            
        }, ServiceFactory.getService(AuditReaderApi.class), clientId);
        // The sequence is saved before checkLossInfo runs, so it is already advanced if a later
        // step throws.
        ServiceFactory.getService(AieSystemAuditApi.class).setLastLossDetectionSequence(clientId, ldr.maxSequenceConsideredForLossDetection);
        checkLossInfo(ldr.docInfo,clientId,ldr.prevMaxSequenceConsideredForLossDetection);
        checkLossInfo(ldr.msgInfo,clientId,ldr.prevMaxSequenceConsideredForLossDetection);

        // Relies on DefaultAuditClientSummary equality; any difference replaces the stored summary
        // with the recomputed one.
        if (!ldr.calculatedSummary().equals(summary)) {
            log.warn(StoreError.AUDIT_SUMMARY_SYNC_ERROR, "The stored summary is %s, loss detection processing of detail records indicates it should be %s.  Updating.",
                    summary, ldr.calculatedSummary());
            ServiceFactory.getService(AieSystemAuditApi.class).updateSummary(ldr.calculatedSummary());
        }

        return ldr;
    }

    /**
     * Check the loss tracking for a particular info (client) and notify the audit log and the system event store if appropriate.
     */
    @VisibleForTesting
    protected void checkLossInfo(LossInfo info, UUID clientId, long prevMaxSequenceConsideredForLossDetection) throws BradatoException {

        // Figure out if there are any lost or "found" docs in this run.  We defer complaining about them until
        // later
        for (LossInfoUnit i : info.infos.values()) {
            // An outstanding unit always counts; an over-closed one counts only with activity newer
            // than the last round, so one already marked LOST or FOUND is not flagged again.
            if (i.cnt > 0 || (i.cnt < 0 && i.maxSeq > prevMaxSequenceConsideredForLossDetection)) {
                if (i.cnt > 0) {
                    info.lostCnt++;
                }
                else if (i.cnt < 0) {
                    info.foundCnt++;
                }
            }
        }

        // Basic loss detection trigger
        if (info.lostCnt == 0 && info.foundCnt == 0) {
            log.trace("Client %s, nothing lost or found: %s",clientId, info);
            return;
        }

        // OK, something is either lost or found and we're going to take the steps that we don't do every time.
        SystemEvent event = null;
        if (info.lostCnt > 0) {
            event = new SystemEvent(SystemEvent.Severity.SYS_WARN,"Ingestion", info.tag() + " were lost");
            event.setNodeset(Platform.instance.getNodeName());
            event.addMetadata("count", info.lostCnt);
            log.info("Client %s is waiting for %d lost %s",clientId, info.lostCnt, info.tag());
        }

        if (info.foundCnt > 0) {
            event = new SystemEvent(SystemEvent.Severity.SYS_WARN,"Ingestion", info.tag() + " were found");
            event.setNodeset(Platform.instance.getNodeName());
            event.addMetadata("count", info.foundCnt);
            log.info("Correcting client %s for %d incorrectly marked as LOST %s",clientId, info.foundCnt, info.tag());
        }
        // event is non-null here because the early return above leaves lostCnt or foundCnt above
        // zero.
        event.addMetadata("clientId",clientId.toString());

        // i both numbers the metadata keys (id-0, id-1, and so on) and counts the LOST or FOUND
        // records actually written.
        int i = 0;
        // Issue LOST or FOUND records and collect the affected ids on the event
        int stillProcessing = 0;
        for (LossInfoUnit lossUnit : info.infos.values()) {
           // This is the same selection as in the first pass, so every unit counted there is
           // handled here.
           if (lossUnit.cnt > 0 || (lossUnit.cnt < 0 && lossUnit.maxSeq > prevMaxSequenceConsideredForLossDetection)) {
                if (lossUnit.cnt > 0) {
                    checkForLost(lossUnit,clientId);
                    if (lossUnit.sentLost) {
                        event.addMetadata("id-" + i++, lossUnit.id);
                    }

                    // A unit its node reports as still processing gets no LOST record and no id on
                    // the event.
                    if (lossUnit.stillProcessing) {
                        stillProcessing++;
                    }
                }
                else if (lossUnit.cnt < 0) {
                    noteAsFound(lossUnit, clientId);
                    if (lossUnit.sentFound) {
                        event.addMetadata("id-" + i++, lossUnit.id);
                    }
                }
            }
        }

        // Example: two outstanding documents both still processing leave i at 0, so no event is
        // posted, but a heartbeat is sent below.
        if (i > 0) {
            ServiceFactory.getService(EventStoreApi.class).addEvent(event);
        }

        if (stillProcessing > 0) {
            log.info("Confirmed %d client %s documents are still being processed", stillProcessing, clientId);
            ServiceFactory.getService(AuditWriterApi.class).clientHeartbeat(clientId);
        }
    }

    /**
     * Closes the listener so consumeMessage rejects work, then schedules one reassignment after
     * lossDetectionResetTime ms on a new Timer; if that fails it calls itself again, so retries
     * repeat at that interval until one succeeds.
     */
    private void resetLossDetection() {
        log.info("Taking this node out of loss detection handling for %.1f seconds", lossDetectionResetTime/1000.0);
        IOUtils.close(listener);
        listener = null;
        Timer t = new Timer();
        t.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    assignListener();
                } catch (BradatoException e) {
                    log.error(PlatformError.UNHANDLED_EXCEPTION, e, "Unable to listen for new loss detection events");
                    resetLossDetection();
                }
            }
            
        }, lossDetectionResetTime);
    }

    /** Asks the node that last handled the given item whether it is still processing it; if not,
     * writes a LOST audit detail record for it.
     * 
     * @param info the item being checked
     * @param clientId the client being checked
     * @throws BradatoException
     */
    private void checkForLost(LossInfoUnit info, UUID clientId) throws BradatoException {
        // Looks up the diagnostics service on the node that wrote the unit's latest record;
        // diagApi stays null if the lookup is skipped below.
        DiagnosticsApi diagApi = null;
        try {
            diagApi = ServiceFactory.getService(DiagnosticsApi.class,info.lastNode,2000,false);
        }
        catch (BradatoException ex) {
            // With this error code diagApi stays null, which leads straight to a LOST record
            // below.
            if (ex.getErrorCode() == PlatformError.NODE_SPECIFIC_SERVICE_CREATION_FAILURE) {
                // OK.  This happens when that node has gone offline.
            }
            else {
                // Any other lookup failure drops this node out of loss detection for a while and
                // aborts the current round.
                log.error(PlatformError.UNHANDLED_EXCEPTION, ex, "Unable to locate remote diagnostic api at node %s",info.lastNode);
                resetLossDetection();
                throw ex;
            }
        }
        catch (Exception ex) {
            log.error(PlatformError.UNHANDLED_EXCEPTION, ex, "Exception trying to locate remote diagnostic api at node %s",info.lastNode);
            resetLossDetection();
            throw ex;
        }

        try {
            // Documents are checked by correlation id and messages by detail id; with no service,
            // or a node that is not processing the item, a LOST record is written.
            if (diagApi == null || 
                 (info.correlationId != null && !diagApi.isProcessing(clientId, info.correlationId)) ||
                 (info.correlationId == null && !diagApi.isProcessing(clientId, info.id))
                ) {
                ServiceFactory.getService(AuditWriterApi.class).audit(new AuditDetailBuilder()
                    .clientId(clientId)
                    .id(info.id)
                    .correlationId(info.correlationId)
                    .messageClass(info.messageClass)
                    .resultCode(ProcessingResultCode.LOST)
                    .build()
                );
                info.sentLost = true;
            }
            else {
                info.stillProcessing = true;
                log.debug("Node %s is still processing %s:%s",info.lastNode, clientId, info.id);
            }
        }
        catch (Exception ex) {
            log.error(PlatformError.UNHANDLED_EXCEPTION, ex, "Exception accessing remote diagnostic api at node %s",info.lastNode);
            resetLossDetection();
            throw ex;
        }
    }

    /**
     * Issue a warning and insert a 'found' audit detail record for the given item.
     */
    private void noteAsFound(LossInfoUnit info, UUID clientId) throws BradatoException {
        // Writes FOUND without asking any node, because a negative cnt already shows the item was
        // closed more often than opened.
        log.warn(PlatformError.LOST_CORRECTION, "%s was incorrectly marked as LOST or was COMPLETED or DROPPED multiple times; inserting FOUND",info.id);
        ServiceFactory.getService(AuditWriterApi.class).audit(new AuditDetailBuilder()
                .clientId(clientId)
                .id(info.id)
                .messageClass(info.messageClass)
                .correlationId(info.correlationId)
                .resultCode(ProcessingResultCode.FOUND)
                .build()
        );
        info.sentFound = true;
    }

}
