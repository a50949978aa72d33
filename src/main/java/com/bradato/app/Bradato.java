package com.bradato.app;

import com.bradato.admin.api.DiagnosticsApi;
import com.bradato.admin.api.model.config.ConfigurationManager;
import com.bradato.admin.api.model.config.GlobalVariable;
import com.bradato.admin.api.model.config.NonDynamicConfigurationManager;
import com.bradato.app.config.Configuration;
import com.bradato.app.config.ConfigurationProcessor;
import com.bradato.app.config.License;
import com.bradato.app.config.LicenseUtils;
import com.bradato.app.config.ReadOnlyLicense;
import com.bradato.app.config.modules.ModuleInfo;
import com.bradato.app.config.modules.Modules;
import com.bradato.bus.PsbProperties;
import com.bradato.bus.Resources;
import com.bradato.bus.transport.MayHangOnShutdown;
import com.bradato.client.exposedapi.JMXUtils;
import com.bradato.esb.audit.AuditUtils;
import com.bradato.mule.AieSedaComponent;
import com.bradato.mule.MuleUtils;
import com.bradato.mule.avm.BradatoConnector;
import com.bradato.platform.esb.exposedapi.ExposedApiManager;
import com.bradato.platform.PlatformComponent;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.Version;
import com.bradato.sdk.client.EventStoreApi;
import com.bradato.sdk.error.ConfigurationError;
import com.bradato.sdk.error.PlatformError;
import com.bradato.sdk.esb.DefaultEndpoints;
import com.bradato.sdk.event.SystemEvent;
import com.bradato.security.authentication.AuthenticationProvider;
import com.bradato.security.authentication.SpringSecurityJMXAuthenticator;
import com.bradato.service.Platform;
import com.bradato.service.ServiceFactory;
import com.bradato.sysstate.DocumentState;
import com.bradato.sysstate.NoOpSystemStateMonitor;
import com.bradato.sysstate.SystemState;
import com.bradato.sysstate.SystemStateMonitor;
import com.bradato.transport.ClientTransportRegistry;
import com.bradato.util.BradatoLogger;
import com.bradato.util.FileUtils;
import com.bradato.util.IOUtils;
import com.bradato.util.MessageLifecycleState;
import com.bradato.util.MessageUtils;
import com.bradato.util.ObjectUtils;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.mule.MuleManager;
import org.mule.management.agents.JmxManagementException;
import org.mule.umo.UMOException;
import org.springframework.beans.factory.BeanFactoryUtils;
import org.springframework.context.support.GenericApplicationContext;

/**
 * Utility class that encapsulates the APIs that interact with well-known beans
 * used by all aie components.
 *
 */
public final class  Bradato {

	private boolean configurationInitialised; // configuration already started
	private long systemStartedTime = -1L;
	private long startupTime = -1L;
	private volatile long configurationLastUpdate = -1;
	private License license = null;

	/**
	 * Returns where this class was loaded from, or null if the lookup fails.
	 */
	public String getResourceURI() {
		try {
			String className = Bradato.class.getName();
			String resourceName = className.replace(".", "/").concat(".class");
			return Bradato.class.getClassLoader().getResource(resourceName).toString();
		} catch(Exception e) {
			return null;
		}
	}

	/* Properties for resources */
	public static final String AIE_RUNTIME_CONFIGURATION_BEAN_NAME = "aieRuntimeConfiguration";
	public static final String AIE_SOURCE_CONFIGURATION_BEAN_NAME = "aieSourceConfiguration";
	public static final String AIE_BASE_CONFIGURATION_BEAN_NAME = "aieBaseConfiguration";
	public static final String AIE_EXPOSED_API_MANAGER_BEAN_NAME = "aieExposedApiManager";
	public static final String AIE_CONFIGURATION_API_BEAN = "configurationApi";
	public static final String AIE_MESSAGING_LIFECYCLE_BEAN_NAME = "messagingLifecycle";

	/** Property to set the data directory. */
	public static final String PROP_DATA_DIRECTORY = "data.directory";

	/** Property to set log directory.  If not set it will be "." */
	public static final String PROP_LOG_DIRECTORY = "log.directory";

	/** Property to get/set the port Offset */
	public static final String PROP_ADMIN_OFFSET = "admin.port.offset";

	/** Property to get/set the jmx port offset */
	public static final String PROP_JMX_OFFSET = "mx4j.port.offset";

	/** Property to get/set the default shutdown mode, if not specifed - safe shutdown is default. */
	public static final String PROP_DEFAULT_SHUTDOWN_MODE = "default.shutdown.mode";

	/** prefix added to PID for ps output */
	public static final String PID_PREFIX = "PID = ";

	private static BradatoLogger log = null;

	private static volatile boolean shuttingDown   = false;
	private static volatile boolean starting = false;
	private static volatile boolean started  = false;

	private Configuration baseCfg = null;

	/**
	 * The raw configuration specified by the user.
	 */
	private Configuration sourceCfg = null;

	/**
	 * The configuration rewritten with all distributed settings in place.
	 */
	private Configuration runtimeCfg = null;
	private ConfigurationManager configurationManager;

	private static boolean printLoadedPropertyFiles = true;

	private GenericApplicationContext globalCtx;

	private ArrayList<Exception> loadExceptions = new ArrayList<Exception>();

	private final Object startupShutdownLock = new Object();

	/**
	 * Global variable holding the shutdown mode of this node.
	 */
	private GlobalVariable shutdownMode = null;
	/**
	 * Read once when the singleton is built; a value that is not a ShutdownMode name makes
	 * construction fail.
	 */
	private final ShutdownMode defaultShutdownMode = ShutdownMode.valueOf(PsbProperties.getProperty(PROP_DEFAULT_SHUTDOWN_MODE, "safe"));

	// allow global stop of property file load reporting
	private static boolean logPropertyLoading = true;

	private MessageLifecycleState messagingLifecycle;

	/** Registers the default port offset properties. */
	static {
		// Runs before any instance exists so port offset properties are in place for the first
		// property lookup.
		for (DefaultEndpoints.Ports port : DefaultEndpoints.Ports.values()) {
			PsbProperties.setProperty(port.getPropertyName(), port.getOffsetAsString());
		}
	}

	/**
	 * Statically set whether property loading is to be logged. Need to do this here for bootstrap
	 */
	public static void setLogPropertyLoading(boolean logPropertyLoading) {
		Bradato.logPropertyLoading = logPropertyLoading;
	}

	/**
	 * Get singleton Bradato utility object.
	 *
	 * @return Bradato utility object
	 */
	public static Bradato getInstance() {
		return BradatoSingletonHelper.singleton;
	}

	// singleton support
	Bradato() {
		// Throws if no license is found, which makes the singleton's class initialization fail.
		initializeInstanceFields();

		// gather up properties
		Map<URI, Exception> bradatoPropertiesFilesLoaded = Resources.getBradatoPropertiesFilesLoaded();

		try {
			// The log directory is created and its absolute path written back before the logger is
			// made, so logging writes to that path.
			File logDir = getLogDirectory();

			FileUtils.createDirectory(logDir);
			PsbProperties.setProperty(Bradato.PROP_LOG_DIRECTORY, logDir.getAbsolutePath());
		} catch (IOException ioe) {
			throw new IllegalArgumentException("Error creating log directory: " + PsbProperties.getProperty(Bradato.PROP_LOG_DIRECTORY));
		}

		setLogger(BradatoLogger.getLogger(Bradato.class));

		// dump property files loaded
		for (Map.Entry<URI, Exception> entry : bradatoPropertiesFilesLoaded.entrySet()) {
			if (logPropertyLoading) {
				log.info("Loading properties %s", entry.getKey());
			}
			// A non-null value is the failure from loading that file; files that loaded
			// successfully map to null.
			if (entry.getValue() != null) {
				log.error(ConfigurationError.GENERAL_ERROR, entry.getValue(),
						"exception while loading properties from %s", entry.getKey());
			}
		}

		BradatoLoggingSetupUtil.enableJavaUtilLoggingHandler();
	}

	private void initializeInstanceFields() {
		license = LicenseUtils.checkLicense();
		if (license == null) {
			throw new RuntimeException("License not found");
		}
		systemStartedTime = System.currentTimeMillis();
		shuttingDown = false;
		configurationInitialised = false;

		runtimeCfg = null;
		baseCfg = null;
		sourceCfg = null;
		configurationManager = null;

		started = false;
		starting = false;
		messagingLifecycle = new MessageLifecycleState();
	}

	public static boolean isStarted() {
		return started;
	}

	public static boolean isStarting() {
		return starting;
	}

	public static boolean isShuttingDown() {
		return shuttingDown;
	}

	private static void setShuttingDown(boolean flag) {
		shuttingDown = flag;
	}

	private static void setStarting(boolean flag) {
		starting = flag;
	}

	private static void setStarted(boolean flag) {
		started = flag;
	}
	/**
	 * initialize logger
	 */
	private static void setLogger(BradatoLogger log) {
		Bradato.log = log;
	}

	/**
	 * Gets the base port of this node.
	 * @return the base port
	 */
	@Deprecated
	public int getBasePort() {
		return Platform.instance.baseport();
	}

	/**
	 * Gets the setting for how the runtime will shutdown, the default is {@link ShutdownMode#safe}
	 * @return the configured or {@link ShutdownMode#safe}
	 */
	public ShutdownMode getShutdownMode(){
		// Falls back to the default before start and after shutdown, when no global variable
		// exists. An unparsable stored value throws IllegalArgumentException from valueOf.
		if(shutdownMode == null){
			return defaultShutdownMode;
		}
		try {
			String val = shutdownMode.getCurrentValue();
			if(val == null){
				return defaultShutdownMode;
			}
			return ShutdownMode.valueOf(val);
		} catch (BradatoException e) {
			log.error(e);
		}
		// Reading the shared value failed, so safe is returned rather than the configured default.
		return ShutdownMode.safe;
	}

	/**
	 * Gets the data directory where the embedded search engine stores the indices.
	 *
	 * @return the data directory
	 */
	public File getDataDirectory() {
		return Resources.getDataDirectory();
	}

	/**
	 * Gets the AIE log directory
	 *
	 * @return the log directory
	 */
	public File getLogDirectory() {
		return Resources.getLogDirectory();
	}

	/**
	 * Gets the AIE home directory
	 *
	 * @return the AIE home directory
	 */
	public static String getHome() {
		return Resources.getHome();
	}

	/**
	 * Gets the AIE project name
	 *
	 * @return the AIE project name
	 */
	public static String getProject() {
		return Resources.getProject();
	}

	/**
	 * Starts the system with the given configuration.
	 * @throws com.bradato.sdk.BradatoException
	 * @see #start(ConfigurationManager, boolean)
	 */
	public void start(Configuration cfg, boolean cleanDataDir) throws BradatoException {
		NonDynamicConfigurationManager ndCfgMgr = new NonDynamicConfigurationManager(cfg);
		start(ndCfgMgr, cleanDataDir);
	}

	/**
	 * Starts the system with the given configuration, deleting the data directory first.
	 * @param cfg configuration to populate the system with
	 * @throws BradatoException
	 */
	public void start(Configuration cfg) throws BradatoException {
		start(cfg, true);
	}

	/**
	 * @see #start(Configuration)
     * @param cfgMgr The ConfigurationManager to use for initializing values.
	 * @throws com.bradato.sdk.BradatoException
	 */
	public void start(ConfigurationManager cfgMgr) throws BradatoException {
		start(cfgMgr, false);
	}

	/**
	 * One variable per node, named after the node, so each node's mode is set independently.
	 */
	public static GlobalVariable shutdownModeGlobalVariable(ConfigurationManager cfgMgr, String nodeName) throws BradatoException {
		return cfgMgr
			.createGlobalVariable("shutdownMode-" + nodeName);
	}

	/**
	 * @see #start(Configuration)
	 * @param cfgMgr The ConfigurationManager to use for initializing values.
	 * @param cleanDataDir If true, this will delete all data in the datadir
	 * @throws com.bradato.sdk.BradatoException
	 */
	public void start(ConfigurationManager cfgMgr, boolean cleanDataDir) throws BradatoException {
		Modules.getInstalledModules();

		// Any earlier run is stopped first without a safe drain and without a shutdown event,
		// since this is a restart rather than a node going away.
		shutdownIfStarted(false, false, false);

		// The mode is reset to the configured default on every start, after the earlier run is
		// stopped, so an immediate request from a previous run does not carry over.
		shutdownMode = shutdownModeGlobalVariable(cfgMgr, Platform.instance.getNodeName());
		shutdownMode.set(defaultShutdownMode.toString());

		// In some cases (like updateConfig) we want to save this configuration manager
		// it is up to the caller to manage the lifecycle of this object.
		configurationManager = cfgMgr;
		Configuration cfg = cfgMgr.getConfiguration();
		// Modules named in the configuration but not installed only log a warning; installed
		// licensed modules must pass the license check or start fails.
		for (String moduleName : cfg.getLoadedModules()) {
			ModuleInfo info = Modules.getInstalledModules().get(moduleName);
			if(info == null) {
				log.warn(PlatformError.CONFIGURATION_ERROR, "Module %s is not loaded. (the reason can be module is declared in project configuration but the module jar file is not in classpath/deployed.)", moduleName);
				continue;
			}
			if (info.isLicensed()) {
				getLicense().checkForLicensedModule(info.getName());
			}
		}

		// Allow new connections to go through.
		BradatoConnector.setRejectNewMessages(false);

		messagingLifecycle.starting();

		// loadExceptions is set to null after the first start, so property-loading errors are only
		// raised once.
		if (loadExceptions != null) {
			// TODO: make this consider the precedence setting of log4j appender to determine
			//       if we need to print all the messages on startup, only the highest is printed
			//       currently.
			for (Exception e: loadExceptions) {
				if (e != null) {
					throw new BradatoException(ConfigurationError.MISSING_PROPERTY, e,
							"exception while loading properties, see previous log messages for more detail");
				}
			}
		}

		// no need to keep the exceptions around
		loadExceptions = null;

		baseCfg = cfgMgr.getBaseConfiguration();
		// sourceCfg is a copy taken before post-processing, while runtimeCfg is the same object
		// that processing rewrites.
		sourceCfg = cfg.clone();
		runtimeCfg = cfg;

		// Holding the lock for the whole start keeps a concurrent shutdown from running against
		// half-built contexts.
		synchronized(startupShutdownLock) {
			setStarting(true);
			try {
			try {
				if (cleanDataDir) {
					FileUtils.deleteDirectory(getDataDirectory());
				}

				MessageUtils.setDefaultTransportProtocol("avm");

				Map<String, Object> singletons = ObjectUtils.newMap(
																Bradato.AIE_BASE_CONFIGURATION_BEAN_NAME, baseCfg,
																Bradato.AIE_SOURCE_CONFIGURATION_BEAN_NAME, sourceCfg,
																Bradato.AIE_RUNTIME_CONFIGURATION_BEAN_NAME, runtimeCfg,
																Bradato.AIE_MESSAGING_LIFECYCLE_BEAN_NAME, messagingLifecycle,
																Bradato.AIE_EXPOSED_API_MANAGER_BEAN_NAME, new ExposedApiManager()
																);

				globalCtx = cfgMgr.getRootContext(singletons);
				Platform.instance.setFaultTolerant(cfg.isFaultTolerant());
				new ConfigurationProcessor(cfg).postProcess(globalCtx, true);

				log.info("********************************************************************");
				log.info("* %s",
						String.format("Starting %s %s %s", cfg.getApplicationName(), Version.getOfficialVersion(),
								Modules.getPatchVersionDisplay()));
				log.info("*");
				log.info("* node = %s", Platform.instance.getNodeName());
				log.info("* mode = %s", Platform.instance.mode());
				log.info("* faultTolerant = %b", Platform.instance.isFaultTolerant());
				log.info("* %s", String.format("baseport = %d", Platform.instance.baseport()));
				log.info("* %s", String.format("home = %s", getHome()));
				log.info("* %s", String.format("project = %s", getProject()));
				log.info("* %s", String.format("data directory = %s", getDataDirectory()));
				log.info("* %s", String.format("log directory = %s", getLogDirectory()));
				log.info("* %s", String.format("environment = %s", Platform.instance.getProjectEnvironment()));
				log.info("* %s", String.format("PID = %d", IOUtils.getPID()));
				// 1048576 bytes is one MiB, so a 4294967296-byte heap prints as 4096M.
				log.info("* %s", String.format("max heap size = %dM", Runtime.getRuntime().maxMemory() / 1048576));
				if (cleanDataDir) {
					log.info("* clean data directory on startup = true");
				}
				log.info("********************************************************************");

				// Stops the bus from starting while it is configured; it is started explicitly
				// below once the JMX authenticator is in place.
				System.setProperty("org.mule.start.after.config", "false");
				MuleUtils.initializeMuleInstance(cfg, Platform.instance.getNodeName());
				String jmxAuthProviderName = cfg.getJmxAuthenticationProviderBeanName();
				// With no JMX provider named, the default authentication provider of the security
				// settings is used, if there is one.
				if(jmxAuthProviderName == null && (cfg.getSecurityInfo() != null && cfg.getSecurityInfo().hasDefaultAuthenticationProvider())){
					jmxAuthProviderName = cfg.getSecurityInfo().getDefaultAuthenticationProviderRef();
				}
				if(jmxAuthProviderName != null){
					AuthenticationProvider authProvider = cfg.getApplicationContext().getBean(jmxAuthProviderName, AuthenticationProvider.class);
					if(authProvider != null){
						MuleUtils.registerAuthenticatorForJmxAgent(new SpringSecurityJMXAuthenticator(authProvider));
					}
				}
				// Set before the bus starts so components that look each other up during startup
				// pass the check in getSedaComponent.
				configurationInitialised = true;
				MuleManager.getInstance().start();
				MuleUtils.triggerPostStartActions(cfg);

				// Set up the system state monitor.
				SystemState
					.setMonitor(cfg.getApplicationContext().getBean(SystemStateMonitor.class));

				// start audit batching
				AuditUtils.startAuditBatching();

				messagingLifecycle.started();

			} catch (JmxManagementException jme) {
				// Marks shutting down so lookups fail fast; the flag is only cleared by a later
				// shutdown or start cleanup.
				setShuttingDown(true);

				throw new BradatoException(PlatformError.JMX_ERROR, jme, "Failed to start JMX manager");
			} catch (BradatoException ex) {
				setShuttingDown(true);

				throw ex;
			} catch (Throwable e) {
				Throwable ex = e;

				// try to pull out original exception and throw it as an AieException
				Throwable cause = ObjectUtils.getCause(ex, BradatoException.class);
				if (cause != null) {
					ex = cause;
				}

				setShuttingDown(true);

				throw new BradatoException(PlatformError.UNHANDLED_EXCEPTION, ex,
						"Failed to start AIE");
			}

			try {
				// set/fix optional values on beans that were loaded into the runtimeCfg.
				new ConfigurationProcessor(runtimeCfg).processAieStartedBeans();
			} catch (Exception e) {
				log.error(PlatformError.SERVER_STARTUP_FAILURE, e,
						"Exception during final stages of startup.  Shutting down the system");
				// The flags are forced to started so shutdown takes its full path instead of only
				// the cleanup path.
				this.setStarted(true);
				this.setStarting(false);
				shutdown();
				throw e;
			}

			checkKernelMemorySettings();

			// Remembered so later configuration updates can be compared against the version this
			// run started with.
			configurationLastUpdate = cfgMgr.getLastUpdate();
			setStarted(true);
		}
		finally
		{
			setStarting(false);
		}

		// Measured from the singleton's construction or last reset, not from the call to start.
		startupTime = System.currentTimeMillis() - systemStartedTime;
		Thread.currentThread().setName(
				"main_"
				+ Platform.instance.getNodeName()
				+ "_"
				+ IOUtils.getIpAddress() + "_" + Platform.instance.baseport());

		log.info("System Ready (startupTime=%ds)", (startupTime / 1000));
		}
	}

	private void checkKernelMemorySettings() {
		// Check that vm.overcommit_memory is set
		if ("linux".equals(IOUtils.getOSFamily())) {
			String overcommitMemoryStr = PsbProperties.getProperty("overcommit_memory");
			String overcommitRatioStr = PsbProperties.getProperty("overcommit_ratio");
			// Blank or absent values are ignored; only 0 warns, and a non-numeric value warns
			// separately.
			if (overcommitMemoryStr != null && overcommitMemoryStr.trim().length() > 0) {
				try {
					int overcommitMemory = Integer.parseInt(overcommitMemoryStr);
					if (overcommitMemory == 0) {
						log.warn(PlatformError.CONFIGURATION_ERROR, "The kernel setting vm.overcommit_memory is set to 0.  The recommended values are 1 or 2, as documented under 'System Requirements'");
					} else {
						log.info("Kernel settings vm.overcommit_memory=%s and vm.overcommit_ratio=%s", overcommitMemoryStr, overcommitRatioStr);
					}
				} catch (NumberFormatException nfe) {
					log.warn(PlatformError.CONFIGURATION_ERROR, "The kernel setting vm.overcommit_memory is set to a non-numeric value [%s]", overcommitMemoryStr);
				}
			}
		}
	}

	public void shutdown() {
		switch(getShutdownMode()){
		case immediate:
			shutdownImmediately();
			break;
		case safe:
		default:
			shutdownSafely();
			break;
		}
	}

	public void shutdownSafely() {
		shutdownIfStarted(false, true);
	}

	public void shutdownImmediately(){
		shutdownIfStarted(false, false);
	}

	public void shutdownIfStarted(boolean printToConsole) {
		boolean doSafeShutdown = true;
		switch(getShutdownMode()){
		case immediate:
			doSafeShutdown = false;
			break;
		case safe:
			doSafeShutdown = true;
			break;
		}
		shutdownIfStarted(printToConsole, doSafeShutdown);
	}

	/**
	 * Best-effort teardown used both after a normal shutdown and when start is called on a node
	 * that never fully started; each resource is closed only if it exists.
	 */
	private void ensureAieStateCleanedUp(){
		try {
			if (MuleManager.isInstanciated()) {
				try {
					MuleManager.getInstance().stop();
				} catch (UMOException e) {
					log.error(PlatformError.UNHANDLED_EXCEPTION, e, "Could not stop mule during cleanup");
				}
				MuleManager.getInstance().dispose();
			}
			if (runtimeCfg != null && runtimeCfg.getApplicationContext() != null)
				runtimeCfg.getApplicationContext().close();
			if (globalCtx != null) {
				globalCtx.close();
				globalCtx = null;
			}
			if (configurationManager != null) {
				configurationManager.shutdown();
				configurationManager = null;
			}
			BradatoConnector.clearTransports();
			ClientTransportRegistry.resetTransports();
		} finally {
			// These resets are in finally so a failing close above cannot leave the node flagged
			// as started or rejecting messages.
			setStarted(false);
			setStarting(false);
			setShuttingDown(false);
			BradatoConnector.setRejectNewMessages(false);
			messagingLifecycle.shutdown();
			SystemState.setMonitor(new NoOpSystemStateMonitor());
		}
	}

	public void shutdownIfStarted(boolean printToConsole, boolean doSafeShutdown) {
		shutdownIfStarted(printToConsole, doSafeShutdown, true);
	}

	/**
	 * shut down aie
	 *
	 * @param printToConsole Whether the message should be printed to console
	 */
	private void shutdownIfStarted(boolean printToConsole, boolean doSafeShutdown, boolean fireSystemEvent) {
		// When never started, only residual state is torn down; no event is sent and no lock is
		// taken.
		if (!started) {
			ensureAieStateCleanedUp();
			return;
		}

		if(fireSystemEvent){
			String nodeName = Platform.instance.getNodeName();
			SystemEvent event = new SystemEvent(SystemEvent.Severity.SYS_INFO, "Process", "AIE node " + nodeName + " is shutting down");
			event.addMetadata("safeShutdown", doSafeShutdown);
			// The node set must be given here because normal lookup of it may no longer work
			// partway through shutdown.
			event.setNodeset(nodeName); // has to be set explicitly because we're in the middle of a shutdown
			try{
				// Waits at most 5000 ms for the event store so an unavailable store cannot stall
				// shutdown.
				EventStoreApi repository = ServiceFactory.getService(EventStoreApi.class, 5000L);
				if(repository == null){
					log.error(PlatformError.SERVICE_CREATION_FAILURE, "Could not send shutting down event to event store on shutdown. EventStoreApi timed out or was unavailable.");
				}else{
					repository.addEvent(event);
				}
			}catch(Exception e1){
				log.error(PlatformError.UNHANDLED_EXCEPTION, e1, "Could not send shutting down event to event store");
			}
		}
		// Publishing immediate into the shared global variable lets a safe shutdown already
		// running in another thread see the change and abort its draining loops.
		if(!doSafeShutdown && shutdownMode != null){
			try {
				shutdownMode.set(ShutdownMode.immediate.toString());
			} catch (BradatoException e) {
				log.error(e);
			}
		}

		synchronized(startupShutdownLock) {
			try{
				// Checked again under the lock so two concurrent shutdown calls do not both stop
				// the bus and close the contexts.
				if (started) {
					String msg = "Shutting down Bradato server "
						+ (doSafeShutdown ? "safely ..." : "...");

					log.info(msg);
					if (printToConsole) {
						AieNodeLauncher.STDOUT.println(msg);
					}

					// Reads the mode again rather than trusting doSafeShutdown, because another
					// caller can switch the shared variable to immediate while this one waits on
					// the lock.
					if(getShutdownMode() != ShutdownMode.immediate){
						try {
							prepareForSafeShutdown();
						} catch (InterruptedException e) {
							log.error(new BradatoException(PlatformError.ERROR_DURING_SHUTDOWN, e, "Error during safe shutdown"));
						} catch (ExecutionException e) {
							log.error(new BradatoException(PlatformError.ERROR_DURING_SHUTDOWN, e, "Error during safe shutdown"));
						}
						if(getShutdownMode() == ShutdownMode.immediate){
							log.warn(PlatformError.SAFE_SHUTDOWN_ABORTED_WARNING, "A safe shutdown was interrupted by an immediate shutdown request.  Shutting down immediately ...");
						}
					}

					// disallow new messages
					messagingLifecycle.inShutdown();

					Bradato.shuttingDown = true;

					msg = "shutting down core...";
					log.info(msg);
					if (printToConsole) {
						AieNodeLauncher.STDOUT.println(msg);
					}

					try {
						MuleManager.getInstance().stop();
					}
					catch (UMOException e) {
						log.error(PlatformError.UNHANDLED_EXCEPTION, e, "Could not stop mule during shutdown");
					}
					MuleManager.getInstance().dispose();

					msg = String.format("core is shut down");
					log.info(msg);
					if (printToConsole) {
						AieNodeLauncher.STDOUT.println(msg);
					}

					runtimeCfg.getApplicationContext().close();

					configurationManager.shutdown();

					JMXUtils.confirmDeregistration();

					// stop audit batching
					AuditUtils.stopAuditBatching();

					msg = "Bradato server is shut down.";
					log.info(msg);
					if (printToConsole) {
						AieNodeLauncher.STDOUT.println(msg);
					}

					// Resets flags and the lifecycle object so the singleton can be started again;
					// this rechecks the license and throws if it is gone.
					initializeInstanceFields();
					shutdownMode = null;
				}
			}
			finally {
				// Runs even after a failure above, so the started, starting and shuttingDown flags
				// always end cleared and new messages are accepted again.
				ensureAieStateCleanedUp();
			}
		}
	}

	private void prepareForSafeShutdown() throws InterruptedException, ExecutionException {
		log.info("safe shutdown: preventing new messages to components");
		// New messages are rejected before components are asked to stop, so no fresh work arrives
		// while in-flight work drains.
		messagingLifecycle.inSafeShutdown();
		BradatoConnector.setRejectNewMessages(true);

		// An immediate request may already have been recorded; then draining is skipped entirely.
		if(getShutdownMode() == ShutdownMode.immediate){
			return;
		}

		log.info("safe shutdown: stopping all components that implement SupportsSafeShutdown");
		final int NUM_COMPONENT_SHUTDOWN_THREADS=10;
		ThreadFactory tf = new ThreadFactory() {

			@Override
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r);
				t.setName("Safe-Shutdown-for-" +r.toString());
				t.setDaemon(true);
				return t;
			}
		};
		ExecutorService es = null;
		// Multi-threaded shutdown of all the components
		try{
			// Components are stopped in parallel on up to 10 threads so total safe-shutdown time
			// is about the slowest component, not the sum of all.
			es = Executors.newFixedThreadPool(NUM_COMPONENT_SHUTDOWN_THREADS, tf);
			final ExecutorCompletionService<Void> cs = new ExecutorCompletionService<Void>(es);
			Map<String, PlatformComponent.SupportsSafeShutdown> supporters = BeanFactoryUtils.beansOfTypeIncludingAncestors(
					runtimeCfg.getApplicationContext().getBeanFactory(),
					PlatformComponent.SupportsSafeShutdown.class);
			int numLeft = supporters.size();
			log.info("Calling safe shutdown on: %s", supporters.keySet());
			for (final PlatformComponent.SupportsSafeShutdown shutdownableComponent : supporters.values()){
				// Tell it to shutdown in background thread (so that all components stop at the same time).
				cs.submit(new Callable<Void>(){
					@Override
					public Void call() {
						log.debug("Safe shutting down component: %s", shutdownableComponent);
						shutdownableComponent.shutdownSafely();
						log.info("Done safe shutting down component: %s", shutdownableComponent);
						// SupportsSafeShutdown have void return, but this thread's future get will return a non-usable null
						return null;
					}});
				// Completion service keeps track of each Callable and returns Future when it is doing being processed
			}
			// TODO: Would like a option where any component that won't shutdown is killed (e.g. if safe shutdown takes us twice as long as the not safe way.)
			Future<Void> future;
			// Polls with a 100 ms timeout instead of blocking on take() so that an immediate
			// shutdown request is noticed between completions and can abandon the wait.
			while(numLeft > 0){
				future = cs.poll(100, TimeUnit.MILLISECONDS);
				if(future != null){
					numLeft--;
					try{
						// get() only rethrows a component's own failure; it is logged so one
						// failing component does not stop the others from being waited on.
						future.get();
					}catch(Exception e){
						log.error(new BradatoException(PlatformError.ERROR_DURING_SHUTDOWN, e, "Error during shutdown of component"));
					}
				}
				// an immediate shutdown request skips waiting for in-flight documents
				if(getShutdownMode() == ShutdownMode.immediate){
					return;
				}
			}
		}finally{
			if(es != null){
				// shutdownNow interrupts any component still running when an immediate request
				// returns early; the threads are daemons so they cannot hold the JVM open either
				// way.
				es.shutdownNow();
			}
		}

		log.info("safe shutdown: waiting until all in-flight documents have been processed");
		DiagnosticsApi diagnosticsApi = runtimeCfg.getApplicationContext().getBean(DiagnosticsApi.class);
		if(diagnosticsApi == null){
			log.error(PlatformError.ERROR_DURING_SHUTDOWN, "Diagnostics bean not available!  Cannot check if any documents are in flight.");
		}
		long sleepTime = 250L;
		// Polls in-flight documents with exponential backoff: 250, 500, 1000, then capped at 2000
		// ms per wait. The loop also ends as soon as the shutdown mode flips to immediate.
		while(diagnosticsApi != null && getShutdownMode() != ShutdownMode.immediate){
			int numDocsInFlight = 0;
			List<DocumentState> documentStates = diagnosticsApi.getDocumentStates();
			for (DocumentState ds: documentStates) {
				// Messages that exist on the AVM queue can't be counted - since they will
				// appear in this status indefinitely.  This check for MayHangOnShutdown
				// semi-encapsulates this.
				if(	(ds.getState() == DocumentState.Status.Queuing || ds.getState() == DocumentState.Status.Queued)	&&
						ds.getFromOrToUri() != null){
					// A queued document bound for a URI is skipped only if some MayHangOnShutdown
					// bean reports it cleared; otherwise it still counts as in flight and keeps
					// the loop waiting.
					boolean clearedSomething = false;
					for (MayHangOnShutdown mayHang : BeanFactoryUtils.beansOfTypeIncludingAncestors(
					runtimeCfg.getApplicationContext().getBeanFactory(),
					MayHangOnShutdown.class).values()) {
						if(mayHang.clearMessagesThatHangOnShutdown(ds.getThreadName(), ds.getFromOrToUri())){
							clearedSomething = true;
						}
					}
					if(clearedSomething){
						continue;
					}
				}
				numDocsInFlight++;
				log.info("waiting for: "+ ds.toString());
			}
			if(numDocsInFlight == 0){
				break;
			}
			log.info("safe shutdown: waiting for %d documents to finish processing", numDocsInFlight);
			Thread.sleep(sleepTime);
			sleepTime = Math.min(2000, sleepTime * 2);
		}
		log.info("safe shutdown: ready for final phase of shutdown");
	}

	/**
	 * Get a component in the administrative workflow within the current AIE.
	 *
	 * @param name Name of component
	 * @return Reference to the component
	 * @throws BradatoException
	 */
	public PlatformComponent getService(String name) throws BradatoException
	{
		if (runtimeCfg == null) {
			return null;
		}

		return getPlatformComponent(runtimeCfg.getAdminWorkflow().getName(), name);
	}

	/**
	 * Get a component in the administrative workflow within the current AIE.
	 *
	 * @param name Name of component
	 * @return Reference to the component
	 * @throws BradatoException
	 */
	@SuppressWarnings("unchecked")
	public <T> T getService(String name, Class<T> componentClass) throws BradatoException
	{
		PlatformComponent component = getService(name);
		if(component == null){
			return null;
		}
		return (T)component;
	}

	/**
	 * Gets a reference to a component further down the pipeline in the current AIE.  Be aware that
	 * this is considered an internal API and may change without notice.
	 * @param workflowName The name of the workflow containing the component.
	 * @param compName The name of the component.
	 * @return The component.
	 * @throws BradatoException
	 */
	@SuppressWarnings("unchecked")
	public PlatformComponent getPlatformComponent(String workflowName, String compName) throws BradatoException
	{
		if (isShuttingDown()) {
			throw new BradatoException(PlatformError.NOT_STARTED,
					"The system is shutting down.  Cannot get PlatformComponent for %s.%s",
					workflowName, compName);
		}
		else if (!isStarted() && !isStarting()) {
			throw new BradatoException(PlatformError.NOT_STARTED,
					"The system is not started.  Cannot get PlatformComponent for %s.%s",
					workflowName, compName);
		}

		PlatformComponent ret = null;
		try {
			AieSedaComponent seda = getSedaComponent(workflowName, compName);
			// make sure the component isn't there yet but already shut down.
			if(!seda.isStarted()){
				throw new BradatoException(PlatformError.LIFECYCLE_ERROR, "Requested component %s has not been started, component dependencies may be managed using the reorderService feature", compName);
			}
			ret = (PlatformComponent) seda.getInstance();
		}
		catch (UMOException e) {
			// ret is always null here because the cast on the line above is the last step that can
			// set it, so any UMOException from the lookup becomes COMPONENT_DOES_NOT_EXIST.
			if (ret == null) {
				throw new BradatoException(ConfigurationError.COMPONENT_DOES_NOT_EXIST, e, "Workflow %s does not contain component %s", workflowName, compName);
			}
		}

		return ret;
	}

	@SuppressWarnings("unchecked")
	public AieSedaComponent getSedaComponent(String workflowName, String componentName) throws BradatoException {
		if (!configurationInitialised) {
			throw new BradatoException(PlatformError.NOT_STARTED,
					"Cannot get component %s in workflow %s.  Bradato not started.",
					componentName, workflowName);
		}
		return MuleUtils.getSedaComponent(workflowName, componentName);
	}

	/**
	 * Get the AIE configuration
	 *
	 * @return AIE configuration
	 */
	public Configuration getConfiguration() {
		return runtimeCfg;
	}

	/**
	 * Set the AIE configuration.
	 *
	 * @param cfg AIE configuration
	 */
	public void setConfiguration(Configuration cfg) {
		runtimeCfg = cfg;
	}

	/**
	 * Get the AIE log directory.
	 *
	 * @return AIE log directory
	 * @throws BradatoException
	 */
	public static String logDirectory() throws BradatoException {
		// Falls back to the working directory when the property is unset; throws if the path
		// exists as a plain file.
		File logDirectory = new File(PsbProperties.getProperty(PROP_LOG_DIRECTORY, "."));

		if (logDirectory.exists() && !logDirectory.isDirectory()) {
			throw new BradatoException(ConfigurationError.GENERAL_ERROR, "Configured log directory %s is a file", logDirectory.getAbsolutePath());
		} else if (!logDirectory.exists()) {
			try {
				FileUtils.forceMkdir(logDirectory);
			} catch (IOException ex) {
				throw new BradatoException(ConfigurationError.GENERAL_ERROR, ex, "Configured log directory %s could not be created", logDirectory.getAbsolutePath());
			}
		}

		return logDirectory.getAbsolutePath();
	}

	public static boolean isPrintLoadedPropertyFiles() {
		return printLoadedPropertyFiles;
	}

	public static void setPrintLoadedPropertyFiles(
			boolean printLoadedPropertyFiles) {
		Bradato.printLoadedPropertyFiles = printLoadedPropertyFiles;
	}

	/**
	 * Returns the length of time, in milliseconds, that it took to start the application.
	 * @return the startup time
	 */
	public long getStartTime() {
		return startupTime;
	}

	/**
	 * Returns the time (in milliseconds since the epoch) that the system started.
	 * @return the time that the system started
	 */
	public long getSystemStartedTime() {
		return systemStartedTime;
	}

	public enum ShutdownMode{
		safe,
		immediate;
	}

	/** Holder class for lazy singleton loading without the overhead of synchronization */
	private static class BradatoSingletonHelper {
		private static Bradato singleton = new Bradato();
	}

	public URI getLicenseUri() {
		return license.getUri();
	}

	public ReadOnlyLicense getLicense() {
		return license;
	}

	public ConfigurationManager getConfigurationManager() {
		return configurationManager;
	}

	public long getConfigurationLastUpdate() {
		return configurationLastUpdate;
	}

	public void setConfigurationLastUpdate(long configurationLastUpdate) {
		this.configurationLastUpdate = configurationLastUpdate;
	}
}
