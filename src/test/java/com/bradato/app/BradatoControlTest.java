/*
 * Runs BradatoControl.run with System.out captured and checks its exit codes and its printed text.
 * All tests share a temporary installation home, named by the bradato.home system property, and
 * one random base port. The licence-check test runs start and stop in child JVMs that have no
 * licence file. loadCfgOnly and start run in this JVM with the check stubbed, and start also gets
 * an embedded ZooKeeper server. The last test starts the node twice through LocalBradatoControlApi
 * and changes its shutdown mode through the node's shared variable.
 */
package com.bradato.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.bradato.admin.api.model.config.ConfigurationManager;
import com.bradato.admin.api.model.config.NonDynamicConfigurationManager;
import com.bradato.app.config.LicenseUtils;
import com.bradato.bus.PsbProperties;
import com.bradato.client.ContentFeeder;
import com.bradato.platform.store.connectordefinition.ConnectorDefinitionStore;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.ingest.IngestDocument;
import com.bradato.service.CuratorHelper;
import com.bradato.service.Platform;
import com.bradato.service.ServiceFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Random;

import org.apache.commons.io.FileUtils;
import org.apache.curator.test.TestingServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.mockito.MockedStatic;

/**
 * The local control main: its usage, each command taken through LocalBradatoControlApi to the
 * licence check (in a child JVM, since a refused licence spoils the node's singleton), and
 * loadCfgOnly and start behind the check, stubbed on the test's thread as NodeStart does.
 */
public class BradatoControlTest {

    private static File home;
    /**
     * The port is drawn from 20000 to 59999, so runs are less likely to clash; it is shared by
     * every test of the class.
     */
    private static final String PORT = String.valueOf(20000 + new Random().nextInt(40000));

    @BeforeClass
    public static void makeHome() throws Exception {
        home = Files.createTempDirectory("control").toFile();
        // Set before any test runs, so anything that reads bradato.home finds the temporary
        // directory.
        System.setProperty("bradato.home", home.getPath());
    }

    @AfterClass
    public static void removeHome() {
        FileUtils.deleteQuietly(home);
    }

    /** @return a project file with an ingest and a query workflow, and the connectors given */
    private static String project(String connectors) throws Exception {
        // Each call rewrites the same demo.xml, so a test sees only the connectors it passed.
        File f = new File(home, "demo.xml");
        FileUtils.writeStringToFile(f, "<bradato xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xsi:noNamespaceSchemaLocation='http://www.bradato.com/configuration/bradato-config.xsd'>"
            + connectors + "<workflows><workflow name='ingest' type='ingest'/><workflow name='search' type='query'/></workflows></bradato>", "UTF-8");
        return f.getPath();
    }

    private static String run(int expected, String... args) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream old = System.out;
        // The stream autoflushes, and the old System.out is restored in finally, even when the
        // exit code assertion fails.
        System.setOut(new PrintStream(out, true, "UTF-8"));
        try {
            assertEquals(expected, BradatoControl.run(args));
        } finally {
            System.setOut(old);
        }
        return out.toString("UTF-8");
    }

    @Test
    public void printsUsageAndRefusesUnknownCommands() throws Exception {
        // -h ends with code 0 and prints the usage, including the command list and the port
        // option.
        String help = run(0, "-h");
        assertTrue(help, help.contains("<start|stop|stopImmediately|loadCfgOnly>"));
        assertTrue(help, help.contains("-port <arg>"));
        // An unknown command ends with code 1 and an error line naming it.
        String refused = run(1, "restart");
        assertTrue(refused, refused.startsWith("ERROR: Unknown command: restart"));
    }

    @Test
    public void commandsEndAtTheLicenceCheck() throws Exception {
        // A fresh home for the child JVMs; this local variable shadows the class's home, so the
        // children never see its files.
        File home = Files.createTempDirectory("control").toFile();
        for (String command : new String[] {"start", "stop"}) {
            File log = new File(home, command + ".log");
            // The child runs the same java binary and classpath, with its own home and a fixed
            // port, and sends stdout and stderr to one log per command.
            Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Dbradato.home=" + home, "-cp", System.getProperty("java.class.path"), BradatoControl.class.getName(),
                "-port", "23917", command).directory(home).redirectErrorStream(true).redirectOutput(log).start();
            // Both commands exit with code 1 once the licence is refused.
            assertEquals(1, p.waitFor());
            String text = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
            assertTrue(text, text.contains("Licensing error: [CONFIGURATION-24] License file not found"));
            // The logged stack trace shows where each command reached the check: start in
            // BradatoControl.run, stop while making the configuration manager.
            assertTrue(text, text.contains(command.equals("start") ? "BradatoControl.run" : "LocalBradatoControlApi.createConfigurationManager"));
        }
    }

    @Test
    public void loadCfgOnlyPrintsTheConfigurationOfTheFiles() throws Exception {
        try (MockedStatic<LicenseUtils> licence = NodeStart.stubLicenceCheck()) {
            // A project with no connectors: the printout lists the admin workflow and the file's
            // two workflows, on the single node named local.
            String out = run(0, "-port", PORT, "loadCfgOnly", project(""));
            assertTrue(out, out.contains("workflows: [Workflow[admin ingest []], Workflow[ingest ingest []], Workflow[search query []]]\nnodes: [local]"));
        }
    }

    @Test
    public void startServesTheWorkflowsAndConnectorsOfTheFiles() throws Exception {
        // The connector's scanner is a class taken from another test.
        final String[] args = {"-port", PORT, "start", project("<connectors><connector name='crawl'><scanner class='"
            + "com.bradato.connector.runtime.ConnectorRuntimeTest$CountingScanner'/></connector></connectors>")};
        // Curator's TestingServer on a random free port (-1), with its data under home, started at
        // once.
        try (MockedStatic<LicenseUtils> licence = NodeStart.stubLicenceCheck();
             TestingServer zk = new TestingServer(-1, new File(home, "zk"), true)) {
            // the node keeps its shared state (live nodes, stores) in the installation's ZooKeeper
            CuratorHelper.setConnectionInfo(zk.getConnectString());
            // The start time before the run; a change to it is the sign that the node has started.
            long before = Bradato.getInstance().getStartTime();
            Thread control = new Thread() {
                @Override
                public void run() {
                    try {
                        BradatoControl.run(args);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            // A daemon thread, so a control run that never returns cannot keep the JVM alive.
            control.setDaemon(true);
            control.start();
            // Waits until the node's start time changes, the control thread ends, or 120 seconds
            // pass.
            for (long end = System.currentTimeMillis() + 120000; Bradato.getInstance().getStartTime() == before && control.isAlive() && System.currentTimeMillis() < end;) {
                Thread.sleep(50);
            }
            try {
                ContentFeeder feeder = new ContentFeeder();
                feeder.feed(new IngestDocument("d1"));
                // The fed document must finish its workflow within 60 seconds.
                assertTrue(feeder.waitForCompletion(60000L));
                assertEquals("[crawl]", ServiceFactory.getService(ConnectorDefinitionStore.class).getConnectorNames().toString());
            } finally {
                // Stops the node, waits up to a minute for the control thread, then closes the
                // ZooKeeper client and clears its address so later tests don't use this server.
                AieNodeLauncher.shutdownInternalNode(false);
                control.join(60000);
                CuratorHelper.close();
                CuratorHelper.setConnectionInfo(null);
            }
            // the stopped node's exposed APIs go with it
            assertThrows(BradatoException.class, () -> ServiceFactory.getService(ConnectorDefinitionStore.class, 0L));
            // its shutdown mode is kept in the data directory, where a later start finds it
            assertEquals("safe", Bradato.shutdownModeGlobalVariable(new NonDynamicConfigurationManager(null), "local").getCurrentValue());
        }
    }

    @Test
    public void aNodeStartedAgainStillTakesItsShutdownMode() throws Exception {
        LocalBradatoControlApi api = new LocalBradatoControlApi();
        // The api gets the project path as its only argument, as it would from the command line.
        api.setArgs(new String[] {project("")});
        PsbProperties.setProperty(Platform.PROP_BASEPORT, PORT);
        try (MockedStatic<LicenseUtils> licence = NodeStart.stubLicenceCheck();
             TestingServer zk = new TestingServer(-1, new File(home, "zk-again"), true)) {
            CuratorHelper.setConnectionInfo(zk.getConnectString());
            Bradato.getInstance();
            Platform.instance.setNodeName("local");
            // Two managers built from the same arguments, one for each start.
            ConfigurationManager first = api.createConfigurationManager(true);
            ConfigurationManager second = api.createConfigurationManager(true);
            try {
                // an earlier run's metrics listener, left in the service registry, would wait for
                // its closed server forever
                ServiceFactory.reset();
                Bradato.getInstance().start(first);
                ServiceFactory.reset();
                // The second start runs on the same singleton as the first.
                Bradato.getInstance().start(second);
                // an immediate stop asked through the node's shared variable reaches the running node
                Bradato.shutdownModeGlobalVariable(second, "local").set("immediate");
                // Setting the shared variable through the second manager changes the running
                // node's shutdown mode.
                assertEquals(Bradato.ShutdownMode.immediate, Bradato.getInstance().getShutdownMode());
            } finally {
                // Stops the node only if it started, whatever the assertions did.
                Bradato.getInstance().shutdownIfStarted(false);
                CuratorHelper.close();
                CuratorHelper.setConnectionInfo(null);
            }
        }
    }
}
