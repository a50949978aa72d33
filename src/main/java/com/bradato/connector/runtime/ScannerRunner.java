package com.bradato.connector.runtime;

import com.bradato.admin.api.model.ConnectorDefinition;
import com.bradato.connector.ExternalPublisherMonitor;
import com.bradato.connector.Scanner;
import com.bradato.platform.util.SystemEventPublisher;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.client.ConnectorHistoryApi;
import com.bradato.sdk.error.ConnectorError;
import com.bradato.sdk.event.SystemEvent;
import com.bradato.service.ServiceFactory;
import com.bradato.util.BradatoLogger;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One run of a connector: its scanner crawls into its publisher. The run waits for a permit of the
 * execution semaphore (debug runs do not), stamps the run number on the publisher, tells its
 * listeners of each step, closes the publisher and, unless it is a debug run, records the
 * completion in the connector history. A failure of the run is thrown from {@link #call()}.
 */
public class ScannerRunner implements Callable<Long> {

    private static final String SUBSYSTEM = "Connector";

    private final BradatoLogger log = BradatoLogger.getLogger(getClass());
    private final ConnectorDefinition definition;
    private final Scanner scanner;
    private final PauseableMessagePublisher publisher;
    private final boolean debug;
    private final boolean reset;
    private final ExecutionSemaphore semaphore;
    private final SystemEventPublisher eventPublisher;
    private final UUID clientId;
    private final List<ScannerListener> listeners = new CopyOnWriteArrayList<ScannerListener>();
    private volatile boolean recordEventInDebugMode = false;

    /**
     * @param publisher where the scanner publishes; may be null for a runner made only to reset
     *            the scanner
     * @param reset whether the scanner's state was reset for this run
     * @param semaphore limits the connectors running at once; null for no limit
     * @param eventPublisher receives the start and end events of the run; may be null
     */
    public ScannerRunner(ConnectorDefinition definition, Scanner scanner, PauseableMessagePublisher publisher, boolean debug, boolean reset,
            ExecutionSemaphore semaphore, SystemEventPublisher eventPublisher) {
        this.definition = definition;
        this.scanner = scanner;
        this.publisher = publisher;
        this.debug = debug;
        this.reset = reset;
        this.semaphore = semaphore;
        this.eventPublisher = eventPublisher;
        // A runner made only for reset() may have no publisher, so it gets an id of its own;
        // call() needs a publisher.
        UUID id = publisher == null ? null : publisher.getClientId();
        this.clientId = id == null ? UUID.randomUUID() : id;
    }

    public String getName() {
        return definition.getName();
    }

    public Scanner getScanner() {
        return scanner;
    }

    public PauseableMessagePublisher getPublisher() {
        return publisher;
    }

    public boolean isDebug() {
        return debug;
    }

    /**
     * @return the publisher's client id, or an id of this run if the publisher has none
     */
    public UUID getClientId() {
        return clientId;
    }

    public void addScannerListener(ScannerListener listener) {
        listeners.add(listener);
    }

    /**
     * @param value whether a debug run still publishes its start and end events
     */
    public void setRecordEventInDebugMode(boolean value) {
        this.recordEventInDebugMode = value;
    }

    /**
     * Makes the scanner forget the state it keeps between runs.
     */
    public void reset() throws BradatoException {
        scanner.reset();
    }

    /**
     * Runs the connector.
     *
     * @return the number of documents published
     */
    @Override
    public Long call() throws Exception {
        // The start time in milliseconds is this run's number: stamped on the publisher and handed
        // to every listener.
        final long runNumber = System.currentTimeMillis();
        final boolean incremental = scanner.isIncremental();
        boolean acquired = false;
        Exception failure = null;
        try {
            // Debug runs never wait for a permit. The flag makes the finally block release only a
            // permit taken here.
            if (semaphore != null && !debug) {
                semaphore.acquire();
                acquired = true;
            }
            // Stamped before any listener or the scanner runs, so every document of this run
            // carries the run number that scanCompleting is given.
            if (publisher instanceof CommonMessagePublisherArgs) {
                ((CommonMessagePublisherArgs) publisher).setTimestamp(runNumber);
            }
            for (ScannerListener l : listeners) {
                l.scanStarting(definition, incremental, reset);
            }
            publishEvent(SystemEvent.Severity.SYS_INFO, SystemEvent.CorrelationState.START, "Connector %s started", getName());
            log.info("Connector %s started (run %d)", getName(), runNumber);
            scanner.start(publisher);
            // A stopped crawl skips the end-of-crawl sends, such as deletes of documents this run
            // did not stamp.
            if (!publisher.isStopped()) {
                for (ScannerListener l : listeners) {
                    l.scanCompleting(definition, incremental, reset, runNumber, publisher);
                }
            }
        } catch (Exception e) {
            failure = e;
            // The exception is caught here and rethrown later, so the thread's interrupt flag is
            // set again.
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            log.error(ConnectorError.UNKNOWN_CONNECTOR_ERROR, e, "Connector %s failed", getName());
        } finally {
            // The publisher is closed even after a failure. A close failure becomes the run's
            // failure only when nothing failed before, so the first failure is the one thrown.
            try {
                publisher.close();
            } catch (Exception e) {
                if (failure == null) {
                    failure = e;
                }
                log.error(ConnectorError.UNKNOWN_CONNECTOR_ERROR, e, "Connector %s failed to close its publisher", getName());
            }
            if (acquired) {
                semaphore.release();
            }
            // Runs in the finally block, so history, events and listeners hear of failed runs too.
            finish(incremental, runNumber, failure);
        }
        // Thrown only after finish, so the run is fully recorded before the caller sees the
        // failure.
        if (failure != null) {
            throw failure;
        }
        return publisher.getDocumentsPublished();
    }

    private void finish(boolean incremental, long runNumber, Exception failure) {
        // Read after close, so the count includes whatever close still sent.
        long docsSent = publisher.getDocumentsPublished();
        if (scanner instanceof ExternalPublisherMonitor) {
            ((ExternalPublisherMonitor) scanner).setDocumentsPublished(docsSent);
        }
        if (scanner instanceof ExtraRunInfoPublisher) {
            List<String> info = ((ExtraRunInfoPublisher) scanner).getExtraRunInfo();
            if (info != null) {
                for (String line : info) {
                    log.info("Connector %s: %s", getName(), line);
                }
            }
        }
        // Debug runs leave no history. A history failure is only logged, so it never fails the
        // run.
        if (!debug) {
            try {
                ServiceFactory.getService(ConnectorHistoryApi.class).connectorCompleted(getName(), docsSent);
            } catch (BradatoException e) {
                log.warn(e);
            }
        }
        if (failure == null) {
            publishEvent(SystemEvent.Severity.SYS_INFO, SystemEvent.CorrelationState.END, "Connector %s completed, %d documents published", getName(), docsSent);
        } else {
            publishEvent(SystemEvent.Severity.SYS_WARN, SystemEvent.CorrelationState.END, "Connector %s failed after %d documents: %s", getName(), docsSent, failure.getMessage());
        }
        log.info("Connector %s ended, %d documents published", getName(), docsSent);
        // Listeners are told last, after the history and the end event.
        for (ScannerListener l : listeners) {
            l.scanComplete(definition, clientId, incremental, reset, docsSent, runNumber);
        }
    }

    private void publishEvent(SystemEvent.Severity severity, SystemEvent.CorrelationState state, String fmt, Object... args) {
        // No events without a publisher, and none for debug runs unless
        // setRecordEventInDebugMode(true) was called.
        if (eventPublisher == null || (debug && !recordEventInDebugMode)) {
            return;
        }
        SystemEvent event = new SystemEvent(severity, SUBSYSTEM, String.format(fmt, args));
        // The client id pairs the start and end events of one run.
        event.setCorrelationId(clientId.toString());
        event.setCorrelationState(state);
        event.addMetadata("connector", getName());
        event.addMetadata("preview", debug);
        eventPublisher.publishSystemEvent(event);
    }
}
