package com.bradato.app;

import com.bradato.admin.api.model.config.ZookeeperConfigurationManager;
import com.bradato.app.config.modules.Modules;
import com.bradato.app.config.zookeeper.EphemeralOwnerProjectApi;
import com.bradato.bus.PsbProperties;
import com.bradato.global.AieZooKeeper;
import com.bradato.global.GlobalStateClient;
import com.bradato.platform.AieNodeAgentChild;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.error.ConfigurationError;
import com.bradato.sdk.error.PlatformError;
import com.bradato.sdk.esb.DefaultEndpoints;
import com.bradato.service.CuratorHelper;
import com.bradato.service.Platform;
import com.bradato.util.BradatoLogger;
import com.bradato.util.IOUtils;

import java.io.IOException;
import java.io.PrintStream;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.lang.StringUtils;

public class AieNodeLauncher {

    /**
     * Stays null until launch has created the Bradato instance, so the handlers below must check
     * for null.
     */
    private static BradatoLogger log=null;
    public static final PrintStream STDERR = System.err;
    public static final PrintStream STDOUT = System.out;
    private static ZookeeperConfigurationManager cfgMgr;

    /**
     * Install a default uncaught exception handler and, on Windows, start a daemon thread that ignores interrupts.
     */
    static {
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable throwable) {
                final String msg = String.format("Uncaught thread death %s:%s", thread.getThreadGroup(), thread.getName());
                // Uncaught errors before launch go to stderr because no logger exists yet.
                if ( log == null ) {
                    STDERR.println(msg);
                    throwable.printStackTrace();
                } else {
                    log.error(PlatformError.CODE_ERROR, throwable, msg);
                }
            }
        });
        // On Windows, keep a daemon thread sleeping indefinitely that swallows any interrupts it receives
        if ( IOUtils.getOSFamily().equals("windows") ) {
            // The thread starts itself from its instance initializer, so creating it is enough.
            new Thread() {
                {
                    setDaemon(true);
                    setName("windows-interrupt-governor");
                    start();
                }
                @Override
                public void run() {
                    while(true) {
                        try {
                            Thread.sleep(Integer.MAX_VALUE);
                        } catch (InterruptedException ex) {
                            // Runs only on Windows; log may still be null here if an interrupt
                            // arrives before launch.
                            log.ignoreException(ex);
                        }
                    }
                }
            };
        }
    }

	public static void main(String[] args) {
		try {
    		runMain(args);
   		} catch (Exception ex) {
			ex.printStackTrace();
			if ( log != null ) {
			    if ( ex instanceof BradatoException ) {
		            log.error((BradatoException)ex);
			    } else {
					log.error(PlatformError.SERVER_STARTUP_FAILURE, ex, "Could not start AIE");
			    }
			}
    		// Any failure exits with status 1 so wrapper scripts can detect a failed start.
    		System.exit(1);
       	}
		System.exit(0);
    }

	/**
	 * Runs the launcher, throwing exceptions instead of exiting.
	 * 
	 * @param args
	 *            The command line arguments.
	 * @throws BradatoException
	 *            If the command line is invalid or the node cannot be started.
	 * @throws InterruptedException
	 *            If interrupted while waiting for the node to stop.
	 */
	public static void runMain(String[] args) throws BradatoException, InterruptedException {
      // create Options object
      Options options = new Options();
           
      // add a -v flag
      options.addOption("v", "version", false, "get bradato version");
      options.addOption("h", false, "get usage information");

      // OptionBuilder keeps static state, so each builder sequence must end in create() before the
      // next one starts.
      OptionBuilder.withLongOpt( "dataDirectory" );
      OptionBuilder.hasArg();
      OptionBuilder.withDescription("data directory");
      OptionBuilder.isRequired();
      options.addOption(OptionBuilder.create());

      OptionBuilder.withLongOpt( "node" );
      OptionBuilder.hasArg();
      OptionBuilder.withDescription("name of node to start");
      OptionBuilder.isRequired();
      options.addOption(OptionBuilder.create());


      OptionBuilder.withLongOpt( "host" );
      OptionBuilder.hasArg();
      OptionBuilder.withDescription("hostname");
      options.addOption(OptionBuilder.create());


      OptionBuilder.hasArg();
      OptionBuilder.withDescription("project name");
      OptionBuilder.isRequired();
      options.addOption(OptionBuilder.create("n"));

      OptionBuilder.hasArg();
      OptionBuilder.withDescription("environment");
      OptionBuilder.isRequired();
      options.addOption(OptionBuilder.create("e"));
      
      CommandLineParser parser = new GnuParser();
      CommandLine cmd = null;
      try {
          // parse the command line arguments
          cmd = parser.parse( options, args, false );
      } catch (ParseException e) {
          usage(options);
          throw new BradatoException(PlatformError.SERVER_STARTUP_FAILURE, e, "Command line error");
      }
 
      // Because dataDirectory, node, n and e are required, even -v or -h fails to parse unless all
      // of them are given.
      if(cmd.hasOption('v') || cmd.hasOption("version")) {
          STDOUT.println(String.format("Version: %s.%s.%s %s", 5, 5, 1, Modules.getPatchVersionDisplay()));
      } else if (cmd.hasOption("h")) {
    	  usage(options);
      } else {

      String dataDir = cmd.getOptionValue("dataDirectory");


      String nodeName = cmd.getOptionValue("node");
      String projectName = cmd.getOptionValue("n");
      String environment = cmd.getOptionValue("e");

      if ( cmd.hasOption("host")) {
          // The host must be set before launch, since the base port and ZooKeeper lookups read
          // Platform state.
          Platform.instance.setHost(cmd.getOptionValue("host"));
      }

      launch(nodeName, dataDir, projectName, environment);
      }
    }

	public static void launch(String nodeName, String dataDir, String projectName, String environment)
			throws BradatoException, InterruptedException {
		// The data directory must be set before the Bradato instance is created, because creation
		// reads it.
		PsbProperties.setProperty("data.directory", dataDir);
		// create the Bradato instance before obtaining the logger
		Bradato.getInstance();

		// The logger is created only after the instance exists; earlier logging goes to stderr.
		log = BradatoLogger.getLogger(AieNodeLauncher.class);

		try{

		    Platform.instance.setProjectName(projectName);
		    Platform.instance.setNodeName(nodeName);
		    Platform.instance.setProjectEnvironment(environment);
		    cfgMgr = initializeZoo();
		} catch (BradatoException e){

		    // If initializeZoo failed before registering the owner, agentProjectApi is still null
		    // here.
		    IOUtils.close(agentProjectApi);
		    throw e;

		}

        int bp = Platform.instance.baseport();
        // The agent child listens on the admin port offset from the base port and is closed when
        // the node stops.
        try(AieNodeAgentChild agentChild = new AieNodeAgentChild(bp + DefaultEndpoints.Ports.ADMIN_PORT_OFFSET.getOffset())) {

            Bradato.getInstance().start(cfgMgr);
            // Polls every 100 ms until a shutdown clears the started flag, keeping the launcher
            // thread alive.
            while(Bradato.isStarted()){
                Thread.sleep(100);
            }
         } catch (IOException e) {
         log.error(PlatformError.UNHANDLED_EXCEPTION, e, "Error closing agentChild");
         } finally {
            // Runs even after a start failure; cfgMgr is null if initializeZoo never returned.
            cleanup();
        }
	}

    /**
     * Shutdown this bradato instance, it will check if bradato is currently started. If it is not started it does
     * nothing and returns.
     * 
     * The boolean immediate controls if the shutdown is via
     * {@link Bradato#shutdown()}
     * 
     * or
     * 
     * {@link Bradato#shutdownImmediately()}
     * @param immediate True to shut down immediately.
     * @throws BradatoException If the shutdown fails.
     */
    public static void shutdownInternalNode(boolean immediate) throws BradatoException {
        // A repeat call, or a call before start, returns without doing anything.
        if (!Bradato.isStarted()) {
            // nothing to do
            return;
        }
        if (immediate) {
            Bradato.getInstance().shutdownImmediately();
        } else {
            Bradato.getInstance().shutdown();
        }
    }


    private static void cleanup() throws BradatoException {
        try {
            // The finally block still closes the owner registration and its client if the manager
            // fails to shut down.
            cfgMgr.shutdown();
        } finally {
            IOUtils.close(agentProjectApi);
            IOUtils.close(agentProjectApi.getClient());
        }
    }


    private static void usage(Options options) {
        HelpFormatter formatter = new HelpFormatter();
        formatter.printHelp("aie-node [options]\n", options);
      }



    private static EphemeralOwnerProjectApi agentProjectApi;



    private static ZookeeperConfigurationManager initializeZoo() throws BradatoException {
		// Find zookeeper location
		String hostPort = CuratorHelper.getConnectionInfo();

		// Start a zookeeper connection, keep it open.
		GlobalStateClient zk = AieZooKeeper.createProjectZookeeper(hostPort);
        // The ZooKeeper session stays open for the node's lifetime; the ephemeral owner entry
        // exists only while it does.
        log.debug("Agent connected with zk session %s", zk.getSessionId());

		// register this agent as an ephemeral owner
		agentProjectApi = new EphemeralOwnerProjectApi(zk, Platform.instance.getNodeName(), "status/ephemeralOwners/agent-", true);

		// connect and load our configuration manager
		ZookeeperConfigurationManager zcm = new ZookeeperConfigurationManager(hostPort, Platform.instance
				.getProjectName(), Platform.instance.getNodeName());
		zcm.load();

        // A node name missing from the topology is rejected and the error lists the allowed names.
        if (zcm.getBaseConfiguration().getTopology().getNode(Platform.instance.getNodeName()) != null) {
            // nothing to do
        } else {
            throw new BradatoException(ConfigurationError.NODE_DOES_NOT_EXIST, "%s is not declared in the topology.  Allowed nodes: %s", Platform.instance.getNodeName(),
                    StringUtils.join(zcm.getBaseConfiguration().getTopology().getNodes(), ", "));
        }
		return zcm;
	}
}
