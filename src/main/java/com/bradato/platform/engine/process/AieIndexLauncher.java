package com.bradato.platform.engine.process;

import com.bradato.app.BradatoLoggingSetupUtil;
import com.bradato.app.config.modules.Modules;
import com.bradato.app.config.zookeeper.ZooKeeperRepository;
import com.bradato.app.config.zookeeper.ZooKeeperSchemaRepository;
import com.bradato.app.config.zookeeper.ZooProperties;
import com.bradato.app.config.zookeeper.ZookeeperSecurityInfo;
import com.bradato.bus.PsbProperties;
import com.bradato.bus.Resources;
import com.bradato.configuration.features.core.Index;
import com.bradato.esb.audit.AuditUtils;
import com.bradato.platform.engine.config.IndexFeature;
import com.bradato.platform.util.prefs.NoopPreferenceFactory;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.error.IndexProcessError;
import com.bradato.sdk.error.PlatformError;
import com.bradato.service.CuratorHelper;
import com.bradato.service.Platform;
import com.bradato.util.BradatoLogger;
import com.bradato.util.FileUtils;
import com.bradato.util.IOUtils;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URI;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.OptionGroup;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.io.FilenameUtils;
import org.apache.log4j.xml.DOMConfigurator;

/**
 * Creates and starts the AIE Index process.
 *
 */
public class AieIndexLauncher {
	private static BradatoLogger log = null;

	/**
	 * Captured at class load, before any logging setup can redirect System.err or System.out.
	 */
	public static final PrintStream STDERR = System.err;
	public static final PrintStream STDOUT = System.out;

	public static final String DEFAULT_LOG4J_PATH = "./conf/log4j.xml";

	private static final String OPT_WRITER = "writer";
	private static final String OPT_READER = "reader";
	private static final String OPT_ZOOKEEPER = "z";
	private static final String OPT_PROJECT = "p";
	private static final String OPT_INDEX = "i";
	private static final String OPT_ENVIRONMENT = "e";
	private static final String OPT_YOURKIT_PORT = "yp";

	/**
	 * Set default uncaught exception handler that reports uncaught exceptions of any thread.
	 */
	static {
		Thread.setDefaultUncaughtExceptionHandler(
				new Thread.UncaughtExceptionHandler() {
					@Override
					public void uncaughtException(Thread thread, Throwable throwable) {
						String msg = String.format("Uncaught thread death %s:%s",
								thread.getThreadGroup(), thread.getName());
						// Logging is configured only once initializeEnvironment runs, so failures
						// before that go to the saved standard error stream.
						if (log == null) {
							STDERR.println(msg);
							throwable.printStackTrace();
						} else {
							log.error(PlatformError.CODE_ERROR, throwable, msg);
						}
					}
				}
		);

		if (IOUtils.getOSFamily().equals("windows")) {
			// The daemon flag lets the JVM exit even though this loop never returns.
			new Thread() {
				{
					setDaemon(true);
					setName("windows-interrupt-governor");
					start();
				}

				@Override
				public void run() {
					// sleeps forever on windows, ignoring interrupts
					while (true) {
						try {
							//noinspection BusyWait
							Thread.sleep(Integer.MAX_VALUE);

						} catch (InterruptedException ex) {
							// On Windows this thread may start before setUpLogging assigns log, so
							// an interrupt here at that point would throw NullPointerException and
							// end the thread.
							log.ignoreException(ex);
						}
					}
				}
			};
		}
	}

	/**
	 * Don't use this.
	 */
	private AieIndexLauncher() {
	}

	/**
	 * The process exit code is 0 on success, 1 on any throwable, otherwise whatever the service
	 * reports.
	 */
	public static void main(String[] args) {
		// use a no-op java preferences implementation
		System.setProperty("java.util.prefs.PreferencesFactory", NoopPreferenceFactory.class.getName());

		int exitCode = 0;
		try {
			exitCode = runMain(args);
		} catch (Throwable e) {
			// Errors thrown before setUpLogging has run leave log null, so they are only printed.
			if (log != null) {
				if (e instanceof BradatoException) {
					log.error((BradatoException) e);
				} else {
					log.error(IndexProcessError.STARTUP_FAILED, e, "Could not start AIE Index");
				}
			} else {
				e.printStackTrace();
			}
			exitCode = 1;
		}

		// Exiting explicitly stops the process even if non-daemon threads started by the service
		// are still alive.
		System.exit(exitCode);
	}

	/**
	 * Displays the "usage" of the AIE Index program.
	 *
	 * @param options Command-line options that can be used.
	 */
	private static void usage(Options options) {
		HelpFormatter formatter = new HelpFormatter();
		formatter.printHelp("aie-node [options]\n", options);
	}

	/**
	 * Runs AIE Index
	 *
	 * @param args command-line args
	 * @return The exit code for the process.  A value of 0 means success, non-zero means error.
	 * @throws BradatoException
	 * @throws InterruptedException
	 */
	public static int runMain(String[] args) throws BradatoException, InterruptedException, IOException {
		// setup options
		Options options = new Options();

		// usage
		Option verOption = new Option("v", "version", false, "get bradato version");
		options.addOption(verOption);
		options.addOption("h", false, "get usage information");

		// required options
		OptionBuilder.withLongOpt("zookeeper");
		OptionBuilder.hasArg();
		OptionBuilder.isRequired();
		OptionBuilder.withDescription("zookeeper connections string");
		options.addOption(OptionBuilder.create(OPT_ZOOKEEPER));

		OptionBuilder.withLongOpt("project");
		OptionBuilder.hasArg();
		OptionBuilder.isRequired();
		OptionBuilder.withDescription("project name");
		options.addOption(OptionBuilder.create(OPT_PROJECT));

		OptionBuilder.withLongOpt("environment");
		OptionBuilder.hasArg();
		OptionBuilder.isRequired();
		OptionBuilder.withDescription("aie environment");
		options.addOption(OptionBuilder.create(OPT_ENVIRONMENT));

		OptionBuilder.withLongOpt("index");
		OptionBuilder.hasArg();
		OptionBuilder.isRequired();
		OptionBuilder.withDescription("index name");
		options.addOption(OptionBuilder.create(OPT_INDEX));

		OptionBuilder.withLongOpt("uuid");
		OptionBuilder.hasArg();
		OptionBuilder.withDescription("DEPRECATED");
		// Still accepted so older command lines parse, but its value is never read.
		options.addOption(OptionBuilder.create());

		// exactly one of '-writer' or '-reader' is required
		OptionGroup walk = new OptionGroup();
		walk.addOption(new Option(OPT_WRITER, "flag if process is a writer"));
		walk.addOption(new Option(OPT_READER, "flag if process is a reader"));
		walk.setRequired(true);
		options.addOptionGroup(walk);

		OptionBuilder.withLongOpt("yourkitport");
		OptionBuilder.hasArg();
		OptionBuilder.withDescription("yourkit port. should also be specified in -agentport");
		options.addOption(OptionBuilder.create(OPT_YOURKIT_PORT));

		// parser
		CommandLineParser parser = new GnuParser();
		CommandLine cmd = null;
		try {
			// The false flag makes the parser fail on unknown options instead of stopping at them.
			cmd = parser.parse(options, args, false);
		} catch (ParseException e) {
			// Required options are checked during parsing, so -v or -h alone still fail here
			// unless every required option is also given.
			usage(options);
			throw new BradatoException(IndexProcessError.STARTUP_FAILED, e, "Command line error");
		}

		// Version and help return before any logging, ZooKeeper or profiler setup.
		if (cmd.hasOption('v') || cmd.hasOption("version")) {
			STDOUT.println(String.format("Version: %s.%s.%s %s",
					5, 5, 1,
					Modules.getPatchVersionDisplay()));
			return 0;
		} else if (cmd.hasOption("h")) {
			usage(options);
			return 0;
		} else {
			String zookeeper = cmd.getOptionValue(OPT_ZOOKEEPER);
			String project = cmd.getOptionValue(OPT_PROJECT);
			String environment = cmd.getOptionValue(OPT_ENVIRONMENT);
			String indexName = cmd.getOptionValue(OPT_INDEX);
			boolean isWriter;
			if (cmd.hasOption(OPT_WRITER)) {
				isWriter = true;
			} else if (cmd.hasOption(OPT_READER)) {
				isWriter = false;
			} else {
				throw new BradatoException(IndexProcessError.INVALID_PARAMETER,
						"Missing writer or reader flag. Specify -reader or -writer");
			}

			int yourkitPort;
			try {
				// With no port option the default "-1" keeps profiling off; a non-numeric value
				// aborts startup.
				yourkitPort = Integer.parseInt(cmd.getOptionValue(OPT_YOURKIT_PORT, "-1"));
			} catch (NumberFormatException nfe) {
				throw new BradatoException(IndexProcessError.INVALID_PARAMETER, nfe,
						"Invalid yourkit profiler port. Must be an integer");
			}

			// Must run before createService, which reads the index model from ZooKeeper using the
			// connection and project set here.
			initializeEnvironment(zookeeper, project, environment, yourkitPort);
			IndexService service = createService(indexName, isWriter, yourkitPort);
			// The security info needs to be injected into the service where it will be used for authenticating.
			service.setSecurityInfo(ZookeeperSecurityInfo.getSecurityInfo());

			// Batch the audit records generated while the service runs.
			AuditUtils.startAuditBatching();
			// Batching is stopped even if run throws, so pending audit records are not held open.
			try {
				// Run the AIE Index service
				service.run();
			}
			finally {
				AuditUtils.stopAuditBatching();
			}
			// The exit code is read only after run has returned normally.
			return service.getExitCode();
		}
	}

	/**
	 * Creates the logging directory and configures log4j from {@link #DEFAULT_LOG4J_PATH}.
	 */
	private static void setUpLogging() {
		// make sure any logging management properties get loaded before we
		// configure a new logging system
		Resources.getBradatoPropertiesFilesLoaded();

		// Always log to the job logging directory.
		try {
			File logDir = Resources.getLogDirectory();
			FileUtils.createDirectory(logDir);
			PsbProperties.setProperty("log.directory", logDir.getAbsolutePath());
		} catch (IOException ioe) {
			// The message reads the property, which still holds any earlier value because the new
			// directory was not stored.
			throw new IllegalArgumentException("Error creating log directory: " + PsbProperties.getProperty("log.directory"));
		}

		// The log4j configuration of the home or project directory, else the one on the classpath;
		// it logs to the console and to the log directory set above.
		URI log4j = Resources.getConfigResourceUriSafely(FilenameUtils.normalize(DEFAULT_LOG4J_PATH));
		try {
			DOMConfigurator.configure(log4j.toURL());
		} catch (MalformedURLException e) {
			throw new IllegalArgumentException("Invalid log4j configuration location: " + log4j, e);
		}

		// Assigning log here is what switches the uncaught-exception handler and main from
		// standard error to the logger.
		log = BradatoLogger.getLogger(AieIndexLauncher.class);

		BradatoLoggingSetupUtil.enableJavaUtilLoggingHandler();
	}

	/**
	 * Starts the yourkit profiler, if present.
	 *
	 * @param port The port on which to expose the profiler
	 */
	public static void initializeProfiler(int port) {
		try {
			// Zero and negative ports skip profiling; the launcher passes -1 when no port option
			// is given.
			if (port > 0) {
				log.debug("Initialized profiler on port %s", port);

				// the yourkit classes are loaded dynamically since they may not be on the classpath
				Class.forName("com.yourkit.api.Controller");
				Class<?> coreClass = Class.forName("com.yourkit.runtime.Core");
				// The method is non-public and static, so access checks are lifted and the
				// receiver passed to invoke is null.
				Method startMethod = coreClass.getDeclaredMethod("startProfilerThreads", int.class);
				startMethod.setAccessible(true);
				startMethod.invoke(null, port);
				log.debug("Profiler was initialized");
			} else {
				log.debug("Skipping yourkit initialization. Port %s was <=0", port);
			}
		} catch (Exception e) {
			log.error(PlatformError.CLASS_NOT_FOUND, "Could not load profiler runtime: %s", e.getMessage());
		}
	}

	/**
	 * Initializes the environment to use the provided parameters.
	 *
	 * @param zookeeper  The zookeeper connection string
	 * @param project    The project name to use
	 * @param env        The environment name to use
	 * @param yourkitPort Port on which to instantiate yourkit profiler. Values less than 1 do not enable profiling.
	 *
	 * @throws BradatoException if the properties could not be loaded
	 */
	public static void initializeEnvironment(String zookeeper, String project, String env, int yourkitPort)
			throws BradatoException {

		// Sets up the log directory and configures the logging.
		if (log == null) {
			setUpLogging();
		}

		// Runs after logging setup because it writes to log.
		initializeProfiler(yourkitPort);

		log.info("Starting index process with project=%s, env=%s, zk=%s", project, env,
				zookeeper);
		// Connection, project and environment must all be set before properties are loaded from
		// ZooKeeper.
		CuratorHelper.setConnectionInfo(zookeeper);
		Platform.instance.setProjectName(project);
		Platform.instance.setProjectEnvironment(env);
		ZooProperties.loadBradatoProperties();
	}

	/**
	 * Creates and configures the launched AIE Index service instance.
	 *
	 * @param indexName   The name of the index feature configuration to load
	 * @param asWriter    Whether to run as a writer or reader
	 * @param yourkitPort Port to instantitate yourkit profiler on. A value less than 1 means no profiling will be setup.
	 * @return The configured IndexService instance, ready to be run.
	 * @throws BradatoException If an error occurs
	 */
	public static IndexService createService(String indexName, boolean asWriter, int yourkitPort)
			throws BradatoException, InterruptedException {

		// Load the index feature configuration from registry
		Index indexModel = ZooKeeperRepository.getIndexRepository().get(indexName);
		// An unknown index name fails here before any service is built.
		if (indexModel == null) {
			throw new BradatoException(IndexProcessError.MISSING_INDEX,
					"Index [%s] not found in index repository", indexName);
		}
		IndexFeature index = new IndexFeature();
		index.configure(new ZooKeeperSchemaRepository(), indexModel);

		IndexService service;
		// The writer flag picks the service type; both receive the same configured feature and
		// profiler port.
		if (asWriter) {
			service = new IndexWriterService(index, yourkitPort);
		} else {
			service = new IndexSearcherService(index, yourkitPort);
		}

		return service;
	}

}
