/*
 * Runs connector scanners on thread pools and tracks each live run so it can be paused, resumed,
 * reset, stopped or queried. Starting a connector builds a ScannerRunner through instantiate,
 * which registers it in runners under the connector name and attaches a listener that drops it
 * from runners and futures when the scan completes. start then submits it to the regular or debug
 * pool and stores its Future under the run's client id. A scheduled task pushes the sent-document
 * counts of tracked non-debug runs to the connector history every five seconds.
 * updateRuntimeConfiguration must run before afterAieStarted, which reads the concurrency limit
 * from that configuration, validates every connector and then starts the monitoring connectors.
 */
package com.bradato.admin.beans;

import com.bradato.admin.api.ConfigurationApi;
import com.bradato.admin.api.model.ConnectorDefinition;
import com.bradato.admin.beans.connector.CapturingMessagePublisher;
import com.bradato.admin.beans.connector.ConnectorValidationEngine;
import com.bradato.agent.EmbeddedAgentServer;
import com.bradato.app.Bradato;
import com.bradato.app.config.Configuration;
import com.bradato.app.config.spring.AieStartedBean;
import com.bradato.app.config.spring.RuntimeConfigurationAware;
import com.bradato.connector.ConnectorMonitorScanner;
import com.bradato.connector.DirectMessagePublisher;
import com.bradato.connector.MessagePublisher;
import com.bradato.connector.RemoteRmiDriverAware;
import com.bradato.connector.Scanner;
import com.bradato.connector.remotedriver.RmiJdbcDriverContainerInfo;
import com.bradato.connector.runtime.ExecutionSemaphore;
import com.bradato.connector.runtime.Executor;
import com.bradato.connector.runtime.PauseableMessagePublisher;
import com.bradato.connector.runtime.ScannerListener;
import com.bradato.connector.runtime.ScannerRunner;
import com.bradato.perfmon.client.api.MetricDefinitionSource;
import com.bradato.perfmon.client.api.MetricValueSource;
import com.bradato.platform.PlatformComponent;
import com.bradato.platform.perfmon.derived.Velocity;
import com.bradato.platform.perfmon.model.DerivedMetricDefinition;
import com.bradato.platform.perfmon.model.Metric;
import com.bradato.platform.perfmon.model.MetricInstance;
import com.bradato.platform.util.ReflectionUtils;
import com.bradato.platform.util.SystemEventPublisher;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.client.ConnectorHistoryApi;
import com.bradato.sdk.error.ConnectorError;
import com.bradato.sdk.error.PlatformError;
import com.bradato.sdk.esb.ConnectorExecutionRecord;
import com.bradato.sdk.esb.ConnectorExecutionStatus;
import com.bradato.sdk.ingest.IngestDocument;
import com.bradato.sdk.property.AbstractProperty;
import com.bradato.sdk.property.AbstractPropertyFactory;
import com.bradato.sdk.util.BaseTypesMap;
import com.bradato.service.ServiceFactory;
import com.bradato.util.IOUtils;
import com.bradato.util.ObjectUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;

import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Holds two maps that together describe live runs. runners, keyed by connector name, gives the
 * ScannerRunner for pause, resume, stop and status calls; futures, keyed by the run's client id,
 * gives the Future to wait on or cancel. Both are concurrent maps because pool threads remove
 * entries from scan listeners while callers read them.
 */
public class ConnectorApiBean extends Executor
implements PlatformComponent.SupportsSafeShutdown, AieStartedBean, DisposableBean
, MetricValueSource, MetricDefinitionSource, RuntimeConfigurationAware {

	/**
	 * Metric name reported by getAvailableMetrics and used as the source of the derived per-second
	 * metric in getDerivedMetrics, so both must keep the same string.
	 */
	private static final String CONNECTOR_COMPLETED = "connector.completed";
	private static final long STATUS_UPDATE_FREQUENCY = 5000L;	//how often to update the connector history with how many documents have been sent by running connectors
	/**
	 * At most one runner per connector name. A non-debug start overwrites any entry of that name;
	 * a debug start never does.
	 */
	private final Map<String, ScannerRunner> runners = new ConcurrentHashMap<String, ScannerRunner>();
	/**
	 * Added by start when the runner is submitted and removed by the completion listener or by
	 * stop, so waitForScannerToComplete reads a missing id as an already finished run.
	 */
	private final Map<UUID, Future<?>> futures = new ConcurrentHashMap<UUID, Future<?>>();
	private final ThreadPoolExecutor exec;
	private final ExecutorService debugExec;
	/**
	 * Has a single thread, so successive status pushes never overlap; it is scheduled in the
	 * constructor and shut down only in destroy.
	 */
	private final ScheduledExecutorService statusUpdateExecutor = Executors.newScheduledThreadPool(1, new ThreadFactory() {
		@Override
		public Thread newThread(final Runnable r) {
			final Thread t = new Thread(r);
			t.setName("ConnectorApi status update");
			return t;
		}
	});
	/**
	 * Milliseconds that stop waits for a run to end after stopping its publisher, when no explicit
	 * timeout is given: 60 * 1000 = 60000 ms.
	 */
	public static final long DEFAULT_SCANNER_SHUTDOWN_TIMEOUT = 60 * 1000L;
	private long scannerShutdownTimeout = DEFAULT_SCANNER_SHUTDOWN_TIMEOUT;
	private ConfigurationApi configurationApi;

	public interface MessagePublisherReplacer {
		PauseableMessagePublisher replace(PauseableMessagePublisher publisher) throws BradatoException;
	}

	private MessagePublisherReplacer replacer;
	private Configuration cfg = null;
	private static final ThreadGroup CONNECTOR_RUNNERS_THREAD_GROUP = new ThreadGroup("connectorRunners");	
	/**
	 * Counts completed non-debug scans since construction; getValue exposes it as the
	 * connector.completed metric.
	 */
	private final AtomicLong scannersCompleted = new AtomicLong(0L);
	/**
	 * Guarded by the synchronized ensureDriverContainerStarted and set only after the RMI process
	 * start returns, so a start that throws is tried again by the next remote-driver scanner.
	 */
	private boolean driverContainerStarted = false;

	/**
	 * Both the core and the maximum size of exec. With core equal to max, the pool never grows
	 * past 250 threads, and further runs wait in the queue.
	 */
	private static final int CONNECTOR_POOL_SIZE = 250;
	
	/**
	 * Construct a new thread pool with CONNECTOR_POOL_SIZE threads whose 
	 * core threads time out when idle, so the pool scales up and down 
	 * depending on actual use.
	 */
	public ConnectorApiBean() {			
		// The queue holds up to 1000000 waiting runs; beyond that, submit is rejected by the
		// pool's default handler with a RejectedExecutionException.
		exec = new ThreadPoolExecutor(CONNECTOR_POOL_SIZE, CONNECTOR_POOL_SIZE, 5L, TimeUnit.MINUTES, new LinkedBlockingQueue<Runnable>(1000000), new ThreadFactory() {
			@Override
			public Thread newThread(final Runnable runnable) {
				final Thread t = new Thread(CONNECTOR_RUNNERS_THREAD_GROUP, runnable);
				t.setName("ConnectorApi idle worker");
				return t;
			}
		});
		// Replaces the five-minute keep-alive given above. With core timeout enabled, an idle
		// worker exits after five seconds and the pool can shrink to zero threads.
		exec.setKeepAliveTime(5L, TimeUnit.SECONDS);
		exec.allowCoreThreadTimeOut(true);

		// Debug runs use a separate cached pool, which creates threads as needed, so previews
		// never wait behind regular runs held in exec's queue.
		debugExec = Executors.newCachedThreadPool(new ThreadFactory() {
			@Override
			public Thread newThread(final Runnable r) {
				final Thread t = new Thread(CONNECTOR_RUNNERS_THREAD_GROUP, r);
				t.setName("Debug connector");
				return t;
			}});

		// The first push comes after 5000 ms, then one every 5000 ms. Runs that have published
		// nothing yet are skipped, and a missing history service skips the whole round.
		statusUpdateExecutor.scheduleAtFixedRate(new Runnable() {

			@Override
			public void run() {
				try {
					final ConnectorHistoryApi api = ServiceFactory.getService(ConnectorHistoryApi.class, 0L);
					if (api != null) {
						for (final ScannerRunner sr : runners.values()) {
							// Debug runs are previews and are kept out of the connector history.
							if (sr.isDebug()) {
								continue;
							}
							if (sr.getPublisher().getDocumentsPublished() > 0) {
								api.updateSentCount(sr.getName(), sr.getPublisher().getDocumentsPublished());
							}
						}
					}
				} catch (final BradatoException ex) {
					log.error(ex);
				}

			}}, STATUS_UPDATE_FREQUENCY, STATUS_UPDATE_FREQUENCY, TimeUnit.MILLISECONDS);

		defaultPublisher = DirectMessagePublisher.class.getName();
	}

	/**
	 * Needs cfg from updateRuntimeConfiguration, because the semaphore's permit count is cfg's
	 * maximum number of concurrently running connectors; for example, a limit of 10 gives a
	 * Semaphore with 10 permits.
	 */
	@Override
	public void afterAieStarted() throws BradatoException {
		configurationApi = ServiceFactory.getService(ConfigurationApi.class);
		executionSemaphore = new ExecutionSemaphore.JavaSemaphore(new Semaphore(cfg.getMaxConcurrentRunningConnectors()));
		for (final String name : configurationApi.getConnectorNames()) {
			final ConnectorDefinition cd = getConnector(name);
			validator.checkOnAieStart(cd);
		}
		
		// start up the monitors only after all the connectors have been validated
		startMonitors();
	}

	/**
	 * Builds the runner through the superclass, passes remote JDBC driver details to scanners that
	 * ask for them, attaches a completion listener and registers the runner by connector name. The
	 * caller gets the runner back even when a debug run was not registered because a run of that
	 * name already existed.
	 */
	@Override
	protected ScannerRunner instantiate(final boolean debug, final boolean isReset, final ConnectorDefinition cd, final PauseableMessagePublisher feeder, final BaseTypesMap<String, Object> properties) throws BradatoException {
		final ScannerRunner runner = super.instantiate(debug, isReset, cd, feeder, properties);
		final Scanner scanner = runner.getScanner();
		// Only scanners that implement RemoteRmiDriverAware and are not set to use the embedded
		// driver need the RMI driver container. The container is started before its service name
		// and port are read and handed to the scanner.
		if (scanner instanceof RemoteRmiDriverAware && ! ((RemoteRmiDriverAware) scanner).isUseEmbeddedDriver()) {
			ensureDriverContainerStarted();
			((RemoteRmiDriverAware) scanner).setRemoteDriverServiceName(RmiJdbcDriverContainerInfo.getRmiContainerInfoBean().getRmiServiceName());
			((RemoteRmiDriverAware) scanner).setRemoteDriverServicePort(RmiJdbcDriverContainerInfo.getRmiContainerInfoBean().getRmiPort());
		}
		// Debug completions only untrack the run and do not add to scannersCompleted, so previews
		// never show in the connector.completed metric.
		if (debug) {
			runner.addScannerListener(new ScannerListener() {				
				@Override
				public void scanStarting(final ConnectorDefinition connectorDefinition, final boolean isIncrementalScanner, final boolean wasReset) throws BradatoException {
					// no op
				}
				
				@Override
				public void scanCompleting(final ConnectorDefinition connectorDefinition, final boolean isIncrementalScanner, final boolean wasReset, final long runNumberTimestamp, final MessagePublisher publisher) {
					// no op
				}
				
				@Override
				public void scanComplete(final ConnectorDefinition connectorDefinition, final UUID connectorClientId, final boolean isIncrementalScanner, final boolean wasReset, final long docsSent, final long runNumberTimestamp) {
					runners.remove(connectorDefinition.getName(), runner);
					// Once the future is removed, a later waitForScannerToComplete with this id
					// returns true at once.
					futures.remove(connectorClientId);
				}
			});

		} else {
			runner.addScannerListener(new ScannerListener() {				
				@Override
				public void scanStarting(final ConnectorDefinition connectorDefinition, final boolean isIncrementalScanner, final boolean wasReset) {
					// no op
				}

				@Override
				public void scanCompleting(final ConnectorDefinition connectorDefinition, final boolean isIncrementalScanner, final boolean wasReset, final long runNumberTimestamp, final MessagePublisher publisher) {
					// no op
				}

				@Override
				public void scanComplete(final ConnectorDefinition connectorDefinition, final UUID connectorClientId, final boolean isIncrementalScanner, final boolean wasReset, final long docsSent, final long runNumberTimestamp) {
					runners.remove(connectorDefinition.getName(), runner);
					futures.remove(connectorClientId);
					// Only here, for non-debug runs, does the completed-scan counter grow; see
					// getValue.
					scannersCompleted.incrementAndGet();
				}
			});
		}
		// The runner is kept under the connector name; a debug run does not replace a tracked run of
		// that name. The scanComplete listeners above remove only their own entry.
		if (debug) {
			runners.putIfAbsent(cd.getName(), runner);
		} else {
			runners.put(cd.getName(), runner);
		}
		return runner;
	}
	
	/**
	 * Returns without starting when the definition lookup throws, or when the scanner built from
	 * the definition is not a ConnectorMonitorScanner. In the other cases it calls start(String),
	 * and any failure is logged rather than thrown.
	 */
	private void startMonitor(final String name)  {
		ConnectorDefinition cd = null;
		try {
			cd = getConnector(name);
		} catch (final BradatoException e) {
			log.warn(ConnectorError.CONFIGURATION_WARNING, e, "Failed to get the definition of connect %s", name);
			return;
		}
		
		Scanner scanner = null;
		if (cd != null) {
			try {
				// This scanner instance is built only to test its type; it is not passed to start.
				scanner = (Scanner) ReflectionUtils.newInstance(addOnLibraryClassFactory.forName(cd.getScannerClass()));
				if (! (scanner instanceof ConnectorMonitorScanner)) {
					return;
				}
			} catch (final BradatoException e) {
				log.error(ConnectorError.CONNECTOR_DOES_NOT_EXIST, e, "Failed to create a scanner for connector %s", name);
			}			
		}
		
		try {
			start(name);
		} catch (BradatoException e) {
			log.error(ConnectorError.CRAWL_FAILED_TO_START, e, "Failed to start connector monitor %s", name);
		}
	}

	/**
	 * Called from afterAieStarted after all connectors are validated; every configured name goes
	 * through startMonitor, which filters out non-monitor connectors.
	 */
	private void startMonitors()  {
		for (final String name : configurationApi.getConnectorNames()) {
			startMonitor(name);
		}
	}

	/**
	 * Pauses only a run tracked in runners; for an unknown or finished connector it does nothing
	 * and records no history event.
	 */
	public void pauseConnector(String connectorName) throws BradatoException {
		final ScannerRunner runner = getScannerRunner(connectorName);
		if (runner != null) {
			runner.getPublisher().pause();
			final ConnectorHistoryApi history = ServiceFactory.getService(ConnectorHistoryApi.class);
			history.connectorPaused(connectorName);
		}
	}

	public void resumeConnector(String connectorName) throws BradatoException {
		final ScannerRunner runner = getScannerRunner(connectorName);
		if (runner != null) {
			runner.getPublisher().resume();
			final ConnectorHistoryApi history = ServiceFactory.getService(ConnectorHistoryApi.class);
			history.connectorResumed(connectorName);			
		}
	}

	/**
	 * Resets only a connector with no tracked run. A non-debug runner with the reset flag is
	 * built, reset and then removed from runners, because instantiate registers every non-debug
	 * runner under the connector name. If a run is tracked, nothing is reset; only a debug message
	 * with the current execution record is logged.
	 */
	public void resetConnector(String connectorName) throws BradatoException {
		ScannerRunner runner = getScannerRunner(connectorName);
		if (runner == null) {
			// Throws CONNECTOR_DOES_NOT_EXIST when no runtime configuration exists for the name;
			// cleanup relies on that error code.
			runner = instantiate(false, true, getConnectorOrThrowException(connectorName), null, null);
			if (runner == null) {
				log.error(ConnectorError.UNKNOWN_CONNECTOR_ERROR, "resetConnector(%s) failed to instantiate ScannerRunner!", new Object[0]);
			} else {
				log.info("Resetting scanner '%s'", connectorName);
				runner.reset();
				// The reset runner is never submitted to a pool, so without this removal it would
				// stay in runners under the connector name.
				runners.remove(connectorName);
			}
		} else {
			log.debug("Reset on scanner '%s' was attempted while it was running, paused, or waiting to start...exact status is '%s'", 
					connectorName, ServiceFactory.getService(ConnectorHistoryApi.class).getCurrentExecutionRecord(connectorName));
		}
	}

	/**
	 * Preview that does not record system events. getDocuments is the same run with events
	 * recorded and with caller-supplied runtime properties.
	 */
	public List<IngestDocument> debugDefinition(final ConnectorDefinition cd, final int maxDocs) throws BradatoException {
		return getDocumentsWithoutIngestion(cd, maxDocs, null, false);
	}

	public List<IngestDocument> getDocuments(final ConnectorDefinition cd, final int maxDocs, final BaseTypesMap<String, Object> runtimeConfig) throws BradatoException {
		return getDocumentsWithoutIngestion(cd, maxDocs, runtimeConfig, true);
	}
	
	/**
	 * Start a debug run of the specified connector.
	 * 
	 * @param cd connector to debug.
	 * @param maxDocs maximum number of docs to return.
	 * @param runtimeConfig config properties for this run.
	 * @param recordSystemEventsInDebugMode true if the run is in 
	 * preview mode but should still record global system events
	 * such as when the scanner starts and stops. Preview mode flag
	 * is still passed on the event.
	 * 
	 * @return list of documents
	 * @throws BradatoException
	 */
	private List<IngestDocument> getDocumentsWithoutIngestion(final ConnectorDefinition cd, final int maxDocs, final BaseTypesMap<String, Object> runtimeConfig, final boolean recordSystemEventsInDebugMode) throws BradatoException {
		// Monitoring scanners have nothing to preview, so the type is checked on a freshly built
		// instance before any run starts.
		final Scanner scanner = (Scanner) ReflectionUtils.newInstance(addOnLibraryClassFactory.forName(cd.getScannerClass()));
		if (scanner instanceof ConnectorMonitorScanner)  {
			// We can't do anything on the debug screen for a monitoring scanner
			return new ArrayList<IngestDocument>();
		}

		// The capturing publisher collects the documents the run publishes so they can be
		// returned, with maxDocs as its limit. It also receives the feeder's static fields,
		// renamed fields and id prefix.
		final CapturingMessagePublisher cmp = new CapturingMessagePublisher();
		cmp.setMaxDocs(maxDocs);
		// If the feeder properties convert to null, the publisher keeps its own settings for these
		// three values.
		BaseTypesMap<String, Object> props = AbstractPropertyFactory.convertProperties(cd.getFeederProperties());
		if (props != null) {
			cmp.setStaticFields((Map) props.get("staticFields"));
			cmp.setRenamedFields((Map) props.get("renamedFields"));
			cmp.setDocIdPrefix((String) props.get("prefix"));
		}
		// A timeout of -1 makes the wait unbounded, so this call blocks the caller until the debug
		// run finishes or fails.
		waitForScannerToComplete(start(true, recordSystemEventsInDebugMode, cd, cmp, runtimeConfig), -1L);
		return cmp.getDocuments();
	}

	/**
	 * Public entry for a regular run. It looks up the runtime configuration, instantiates and
	 * submits a non-debug runner with no feeder given, and returns the run's client id for
	 * waitForScannerToComplete.
	 */
	public UUID start(final String connectorName) throws BradatoException {
		return start(false, connectorName, null);
	}

	private UUID start(final boolean debug, final String connectorName, final PauseableMessagePublisher feeder) throws BradatoException {		
		return start(debug, false, getConnectorOrThrowException(connectorName), feeder, null);
	}

	/**
	 * The returned client id is the key under which the Future is stored, and waiting on it
	 * returns at once after the completion listener removes it.
	 */
	private UUID start(final boolean debug, boolean recordSystemEventsInDebugMode, final ConnectorDefinition cd, final PauseableMessagePublisher feeder, final BaseTypesMap<String, Object> properties) throws BradatoException {
		final String connectorName = cd.getName();
		// instantiate registers the runner in runners before it is submitted, so stop and pause
		// can find it even while it is still queued in exec.
		final ScannerRunner runner = instantiate(debug, false, cd, feeder, properties);
		runner.setRecordEventInDebugMode(recordSystemEventsInDebugMode);
		log.info("Starting connector %s with guid %s", connectorName, runner.getClientId());
		// Debug runs go to the unbounded cached pool and regular runs to exec, where the
		// 250-thread limit may leave them waiting in the queue.
		if (debug) {
			futures.put(runner.getClientId(), debugExec.submit(runner));
		} else {
			futures.put(runner.getClientId(), exec.submit(runner));
		}

		return runner.getClientId();
	}
	
	/**
	 * synchronized makes concurrent instantiations start the RMI driver process at most once.
	 */
	private synchronized void ensureDriverContainerStarted() throws BradatoException {
		if (driverContainerStarted) {
			return;
		}
		EmbeddedAgentServer.getEmbeddedAgentServer().startRmiProcess( RmiJdbcDriverContainerInfo.getRmiContainerInfoBean());
		driverContainerStarted = true;
	}
	
	/**
	 * Returns true when the run finished, failed with an exception or is no longer tracked, and
	 * false when the wait timed out or was interrupted. A timeout below 1 ms means waiting without
	 * limit: 0 or -1 becomes Long.MAX_VALUE ms.
	 */
	public boolean waitForScannerToComplete(final UUID clientId, final long timeout) {
		final Future<?> future = futures.get(clientId);
		if (future == null) {
			log.info("no future for %s", clientId);
			// clientId is no longer associated with running scanner, assume it already completed
			return true;
		}
		try {
			future.get(
					(timeout < 1) ? Long.MAX_VALUE : timeout, 
							TimeUnit.MILLISECONDS);
			return true;
		} catch (InterruptedException | TimeoutException e) {
			log.debug("interrupted or timeout future for %s", clientId);
			// completed timed out, scanner still running
			return false;
		} catch (ExecutionException e) {
			log.info("executionexception future for %s", clientId);
			// exception occurred during processing, consider finished
			return true;
		}
	}

	/**
	 * Passes -1, which the two-argument stop maps to scannerShutdownTimeout.
	 */
	public void stop(final String connectorName) throws BradatoException {	
		stop(connectorName, -1);
	}

	/**
	 * Untracks the run first, then stops its publisher and waits for the Future. Only -1 selects
	 * scannerShutdownTimeout, so stop(name, 0) waits zero ms and a run that is still busy is
	 * cancelled at once. An exception thrown by the run is rethrown wrapped in a BradatoException;
	 * a timeout, interrupt or cancellation falls through to forced termination.
	 */
	public void stop(final String connectorName, final long waittimeout) throws BradatoException {	
		ScannerRunner runner = runners.remove(connectorName);
		if (runner != null) {
			log.info("Stopping connector %s", connectorName);
			final PauseableMessagePublisher pub = runner.getPublisher();
			if (pub != null) {
				if (pub.isPaused()) {
					pub.resume();
				}
				pub.stop();
			}
			final Future<?> future = futures.remove(runner.getClientId());
			try {
				if (future != null) {
					future.get(waittimeout == -1 ? scannerShutdownTimeout : waittimeout, TimeUnit.MILLISECONDS);
				}
				// the run finished in time, nothing to cancel
				runner = null;
			} catch (final InterruptedException e) {
				log.ignoreException(e);
			} catch (final ExecutionException e) {
				throw new BradatoException(PlatformError.UNHANDLED_EXCEPTION, e.getCause(), "Exception during execution of connector %s", connectorName);
			} catch (final TimeoutException e) {
				log.ignoreException(e);
			} catch (final CancellationException e) {
				log.ignoreException(e);
			}
			
			// runner is still set only when the wait did not end normally. The run is then
			// interrupted through cancel(true), its publisher is closed unless the application is
			// shutting down, and completion is recorded with the documents published so far.
			if (runner != null) {
				future.cancel(true);
				
				log.info("Connector %s run was canceled", connectorName);
												
				if (!Bradato.isShuttingDown()) {
					IOUtils.close(runner.getPublisher());
				}
				
				log.info("Scanner had published %d new documents before forced termination", runner.getPublisher().getDocumentsPublished());
				// As in the status task, debug runs are kept out of the history, so only regular
				// runs get a completion entry after forced termination.
				if (!runner.isDebug()) {
					try {
						final ConnectorHistoryApi history = ServiceFactory.getService(ConnectorHistoryApi.class);
						history.connectorCompleted(connectorName, runner.getPublisher().getDocumentsPublished());
					} catch (final BradatoException ex) {
						log.warn(ex);
					}
				}
				runner = null;
			}
		}
	}

	/**
	 * Reads the runtime configuration, unlike getConnector, and turns a missing connector into a
	 * CONNECTOR_DOES_NOT_EXIST error instead of a null.
	 */
	private ConnectorDefinition getConnectorOrThrowException(String connectorName) throws BradatoException {
		ConnectorDefinition cd = configurationApi.getConnectorRuntimeConfiguration(connectorName);
		if (cd == null) {
			throw new BradatoException(ConnectorError.CONNECTOR_DOES_NOT_EXIST, "Connector %s does not exist", connectorName);
		}
		return cd;
	}

	public ConnectorDefinition getConnector(final String name) throws BradatoException {
		return configurationApi.getConnector(name);
	}
	
	/**
	 * Captures a few parameter of a running scanner so we can return
	 * a consistent "external" view of any type of external connector.
	 *
	 */
	private static class MonitoringConnectorExecutionRecord implements ConnectorExecutionRecord {

		/**
		 * Name, client id, finish time, documents sent, extra info and timestamp come from the
		 * history record; status, start time and workflow come live from the scanner.
		 */
		private final ConnectorExecutionRecord wrapped;
		private final ConnectorMonitorScanner scanner;

		public MonitoringConnectorExecutionRecord(final ConnectorExecutionRecord wrapped, final ConnectorMonitorScanner scanner) {
			this.wrapped = wrapped;
			this.scanner = scanner;
		}

		@Override
		public String getName() {
			return wrapped.getName();
		}

		@Override
		public UUID getClientId() {
			return wrapped.getClientId();
		}

		@Override
		public ConnectorExecutionStatus getStatus() {			
			// Status is reduced to RUNNING or NOT_RUNNING from the scanner alone, whatever the
			// wrapped record says.
			return scanner.isRunning() ? ConnectorExecutionStatus.RUNNING : ConnectorExecutionStatus.NOT_RUNNING;
		}

		public long getStartTime() {
			return scanner.getStartTime();
		}

		@Override
		public long getFinishTime() {
			return wrapped.getFinishTime();
		}

		@Override
		public long getDocumentsSent() {
			return wrapped.getDocumentsSent();
		}

		@Override
		public String getWorkflow() {
			return scanner.getWorkflowName();
		}

		@Override
		public List<String> getExtraRunInfo() {
			return wrapped.getExtraRunInfo();
		}

		@Override
		public boolean isExternal() {
			// Always true; getStatus uses this wrapper only for monitor scanners.
			return true;
		}

		@Override
		public long getTimestamp() {
			return wrapped.getTimestamp();
		}		
	}

	/**
	 * May start a monitor connector as a side effect: when no run is tracked and the connector's
	 * scanner is a monitor, it is started before the history record is read. For a tracked monitor
	 * run, the scanner's configuration is refreshed first.
	 */
	public ConnectorExecutionRecord getStatus(String connectorName) throws BradatoException {
		
		ScannerRunner runner = getScannerRunner(connectorName);
		
		runner = startOrRefreshExternalConnectorMonitor(connectorName, runner);		
		
		ConnectorExecutionRecord current = ServiceFactory.getService(ConnectorHistoryApi.class).getCurrentExecutionRecord(connectorName);
		
		if (runner != null && runner.getScanner() instanceof ConnectorMonitorScanner) {
			// This is an external connector, so wrap the record to take status, start time and workflow from the monitor scanner.
			current = new MonitoringConnectorExecutionRecord(current, (ConnectorMonitorScanner) runner.getScanner());
		}
		 
		return current;
	}

	/**
	 * Starts the external connector if it is not running and determines if
	 * an external connection is running and starts it if need be or
	 * if it is already running refreshes it's configuration.
	 *  
	 * @param connectorName
	 * @param runner may be null if the external connector is not running
	 * @return runner
	 * @throws BradatoException
	 */
	private ScannerRunner startOrRefreshExternalConnectorMonitor(String connectorName, ScannerRunner runner) throws BradatoException {
		ScannerRunner resultRunner = runner;
		if (runner == null) {
			final ConnectorDefinition cc = getConnectorOrThrowException(connectorName);
			Scanner scanner = (Scanner) ReflectionUtils.newInstance(addOnLibraryClassFactory.forName(cc.getScannerClass()));
			if (scanner instanceof ConnectorMonitorScanner) {
				// The external connector is not running, so we start it
				startMonitor(connectorName);
				// startMonitor logs rather than throws on failure, so the runner read back here
				// can still be null.
				resultRunner = getScannerRunner(connectorName);
			}
		} else {
			Scanner scanner = runner.getScanner();
			if (scanner instanceof ConnectorMonitorScanner) {
				// The external connector is running, so we verify that it has the latest configuration
				final ConnectorDefinition cc = getConnectorOrThrowException(connectorName);
				ConnectorMonitorScanner monitorScanner = (ConnectorMonitorScanner) scanner;
				
				// Property values are flattened to strings by key because refreshConfiguration
				// takes a String map; an empty property set sends an empty map.
				final Map<String,String> monitorConfiguration = new HashMap<String,String>();
				final LinkedHashMap<String, AbstractProperty<?>> scannerProps = cc.getScannerProperties();
				for (String key: scannerProps.keySet() ) {
					AbstractProperty<?> prop = scannerProps.get(key);
					monitorConfiguration.put(key, prop.getStringValue());
				}
				monitorScanner.refreshConfiguration(monitorConfiguration );
			}
		}
		return resultRunner;
	}

	@Override
	public void shutdownSafely() {
		// The key set is copied because stop removes each name from runners. Each stop may wait up
		// to scannerShutdownTimeout, and one failure is logged without halting the rest.
		for (final String s : new ArrayList<String>(runners.keySet())) {
			try {
				stop(s);
			} catch (final BradatoException e) {
				log.error(e);
			}
		}
		// Interrupts remaining worker threads and drops queued runs; the status task is stopped
		// separately in destroy.
		exec.shutdownNow();
	}

	public long getScannerShutdownTimeout() {
		return scannerShutdownTimeout;
	}

	/**
	 * Value in milliseconds, used by stop when no timeout is given.
	 */
	public void setScannerShutdownTimeout(final long scannerShutdownTimeout) {
		this.scannerShutdownTimeout = scannerShutdownTimeout;
	}

	public void setMessagePublisherReplacer(final MessagePublisherReplacer replacer) {
		this.replacer = replacer;
	}

	public MessagePublisherReplacer getMessagePublisherReplacer() {
		return replacer;
	}

	/**
	 * May return a debug run if no regular run of that name is tracked; null means no run is
	 * tracked.
	 */
	public ScannerRunner getScannerRunner(final String name) {
		return runners.get(name);
	}

	/**
	 * Stops the embedded agent server and exec. The finally block makes sure the status task is
	 * stopped and given up to 5000 ms to end, even if those steps throw.
	 */
	@Override
	public void destroy() {
		try {
			try {
				EmbeddedAgentServer.destroy();
			} catch (Exception e) {
				log.warn(ConnectorError.UNKNOWN_CONNECTOR_ERROR, e, "Failed to shutdown the driver container starter");
			}
			// exec may already have been shut down by shutdownSafely.
			if (!exec.isShutdown()) {
				exec.shutdownNow();
			}
		} finally {
			statusUpdateExecutor.shutdownNow();
			try {
				statusUpdateExecutor.awaitTermination(5000L, TimeUnit.MILLISECONDS);
			} catch (final InterruptedException e) {
				//just return
			}
		}
	}

	/**
	 * Resets the connector and then clears its history. A connector that no longer exists is
	 * logged and still has its history cleared, while any other reset error is rethrown before the
	 * history is touched. A running connector is not reset, because resetConnector only logs in
	 * that case.
	 */
	public void cleanup(final String connectorName) throws BradatoException {
		try {
			resetConnector(connectorName);
		} catch (BradatoException e) {
			if (e.getErrorCode() == ConnectorError.CONNECTOR_DOES_NOT_EXIST) {
				log.debug("Trying to cleanup a connector '%s' that doesn't exist", connectorName);
			} else {
				throw e;
			}
		}
		final ConnectorHistoryApi history = ServiceFactory.getService(ConnectorHistoryApi.class);
		history.clearHistory(connectorName);
	}

	@Autowired
	public void setSystemEventPublisher(SystemEventPublisher systemEventPublisher) {
		this.systemEventPublisher = systemEventPublisher;
	}
	
	/**
	 * Must be called before afterAieStarted, which reads the connector limit from cfg; it also
	 * takes the application context from the new configuration.
	 */
	@Override
	public void updateRuntimeConfiguration(Configuration config) {
		cfg = config;
		ctx = cfg.getApplicationContext();
	}
	@Autowired
	public void setValidationEngine(ConnectorValidationEngine validationEngine) {
		this.validator = validationEngine;
	}
	/**
	 * Value of connector.completed: the count of completed non-debug scans held by this bean, for
	 * example 12.0 after twelve completions.
	 */
	@Override
	public double getValue() {
		return scannersCompleted.get();
	}

	/**
	 * Offers a single metric, connector.completed, with a desired sample interval of 30000 ms,
	 * marked as not host specific and with this bean as its value source.
	 */
	public Map<MetricInstance, MetricValueSource> getAvailableMetrics() throws BradatoException {
		Map<MetricInstance, MetricValueSource> map = new LinkedHashMap<MetricInstance, MetricValueSource>();
		Metric m1 = new Metric();
		m1.setDescription("Number of completed connectors");
		m1.setDesiredSampleInterval(30000L);
		m1.setHostSpecific(false);
		m1.setName(CONNECTOR_COMPLETED);
		m1.setSubsystem("Ingestion");
		m1.setType(Metric.Type.COMBINEDTREND);
		m1.setUnits("Count");
		MetricInstance mi1 = new MetricInstance();
		mi1.setMetric( m1);
		map.put(mi1, this);
		return map;
	}

	/**
	 * Defines connector.completedPerSec as a Velocity over the connector.completed metric, linked
	 * through the sourceName entry.
	 */
	public List<DerivedMetricDefinition> getDerivedMetrics() {
		final Metric completedPsMetric = new Metric();
		completedPsMetric.setUnits("Connectors Per Second");
		completedPsMetric.setName("connector.completedPerSec");
		completedPsMetric.setDescription("Connectors per second completed across the entire cluster");
		
		return ObjectUtils.newList(new DerivedMetricDefinition(completedPsMetric, Velocity.class.getName(), 
				ObjectUtils.newMap("sourceName", CONNECTOR_COMPLETED),
				null));		
	}
}
