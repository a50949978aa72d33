/*
 * Parses a control tool's command line and runs one command on the local installation. run builds
 * the options (help plus those LocalBradatoControlApi adds), takes the first free argument as the
 * command and the rest as configuration files, and applies a port option as the base port property
 * before any configuration manager is created. start blocks until the platform stops, stop and
 * stopImmediately send a shutdown to every node of the loaded topology, and loadCfgOnly prints
 * what was loaded. Argument errors print the usage and return 1.
 */
package com.bradato.app;

import com.bradato.admin.api.model.config.ConfigurationManager;
import com.bradato.app.BradatoControlApi.ControlApiCommand;
import com.bradato.app.config.Configuration;
import com.bradato.app.config.global.Node;
import com.bradato.bus.PsbProperties;
import com.bradato.commandline.AieMain;
import com.bradato.platform.AieNodeAgentChild;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.esb.DefaultEndpoints;
import com.bradato.service.Platform;
import com.bradato.util.BradatoLogger;

import java.io.IOException;
import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.lang.StringUtils;

/**
 * Runs a {@link ControlApiCommand} on the local installation through
 * {@link LocalBradatoControlApi}: <code>&lt;command&gt; [-port baseport] [configuration files]</code>.
 */
public class BradatoControl {

    public static void main(String[] args) throws BradatoException, IOException, InterruptedException {
        int rc = run(args);
        if (rc != 0) {
            System.exit(rc);
        }
    }

    /**
     * @return 0 when the command ran or the usage was asked for, 1 when the arguments are wrong
     */
    public static int run(String[] args) throws BradatoException, IOException, InterruptedException {
        LocalBradatoControlApi api = new LocalBradatoControlApi();
        Options options = new Options();
        options.addOption("h", "help", false, "get usage information");
        api.addArguments(options);
        CommandLine cmd;
        try {
            cmd = new GnuParser().parse(options, args);
        } catch (ParseException e) {
            return usage(options, e.getMessage());
        }
        // The free arguments are read before the help check, but help still wins over a missing or
        // unknown command.
        List<?> rest = cmd.getArgList();
        if (cmd.hasOption("h")) {
            return usage(options, null);
        }
        if (rest.isEmpty()) {
            return usage(options, "No command given");
        }
        ControlApiCommand command;
        try {
            // valueOf matches the enum constant name exactly, so case matters and any other
            // spelling is reported as unknown.
            command = ControlApiCommand.valueOf((String) rest.get(0));
        } catch (IllegalArgumentException e) {
            return usage(options, "Unknown command: " + rest.get(0));
        }
        if (cmd.hasOption("port")) {
            try {
                // Parsing and re-stringifying the value rejects a non-numeric port with exit code
                // 1.
                PsbProperties.setProperty(Platform.PROP_BASEPORT, String.valueOf(Integer.parseInt(cmd.getOptionValue("port"))));
            } catch (NumberFormatException e) {
                return usage(options, "Invalid port: " + cmd.getOptionValue("port"));
            }
        }
        // rest holds at least the command here, so the array size is never negative; with no files
        // it is empty.
        api.setArgs(rest.subList(1, rest.size()).toArray(new String[rest.size() - 1]));

        switch (command) {
        case start:
            // as AieNodeLauncher: the instance (and its licence check) first, then the
            // configuration, the agent that takes the stop messages and the node itself, which is
            // the node of the local-only topology the configuration manager adds
            Bradato.getInstance();
            Platform.instance.setNodeName("local");
            ConfigurationManager cfgMgr = api.createConfigurationManager(true);
            // The listener port is the base port plus the admin offset; if the offset were 10,
            // base port 8000 would listen on 8010.
            try (AieNodeAgentChild agentChild = new AieNodeAgentChild(api.getLocalBasePort() + DefaultEndpoints.Ports.ADMIN_PORT_OFFSET.getOffset())) {
                Bradato.getInstance().start(cfgMgr);
                // Polls every 100 ms until the platform is no longer started; the agent child is
                // then closed before the finally block shuts the configuration manager down.
                while (Bradato.isStarted()) {
                    Thread.sleep(100);
                }
            } finally {
                cfgMgr.shutdown();
            }
            break;
        case stop:
        case stopImmediately:
            Configuration cfg = api.createConfigurationManager(false).getConfiguration();
            BradatoLogger log = BradatoLogger.getLogger(BradatoControl.class);
            for (Node node : cfg.getTopology().getNodes()) {
                // Each node gets a shutdown, immediate only for stopImmediately.
                LocalBradatoControlApi.shutdown(cfg, node, command == ControlApiCommand.stopImmediately, log);
            }
            break;
        case loadCfgOnly:
            Configuration loaded = api.createConfigurationManager(true).getConfiguration();
            System.out.printf("Loaded %s from %s%nworkflows: %s%nnodes: %s%n", loaded, loaded.getLoadedFiles(),
                    loaded.getWorkflows(), loaded.getTopology().getNodes());
            break;
        }
        return 0;
    }

    private static int usage(Options options, String error) {
        if (error != null) {
            System.out.println("ERROR: " + error);
        }
        new HelpFormatter().printHelp(AieMain.BINARY_NAME + " " + BradatoControl.class.getName() + " [options] <" + StringUtils.join(ControlApiCommand.values(), '|') + "> [configuration files]", options);
        // Asking for help gives 0, any error 1.
        return error == null ? 0 : 1;
    }
}
