package com.bradato.app;

import com.bradato.admin.api.model.config.ConfigurationManager;
import com.bradato.app.config.Configuration;
import com.bradato.app.config.License;
import com.bradato.app.config.LicenseUtils;
import com.bradato.app.config.zookeeper.ZookeeperProjectApiImpl;
import com.bradato.bus.PsbProperties;
import com.bradato.global.AieZooKeeper;
import com.bradato.global.GlobalStateClient;
import com.bradato.service.CuratorHelper;
import com.bradato.service.Platform;

import java.io.Closeable;
import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ThreadLocalRandom;

import org.apache.commons.io.FileUtils;
import org.apache.curator.test.TestingServer;
import org.mockito.MockedStatic;
import org.mockito.Mockito;

/**
 * A node started for tests, behind the licence check: ZooKeeper (Curator's TestingServer), the
 * project's files published to it, then {@code AieNodeLauncher.launch} as the README starts it,
 * which runs {@code Bradato.start}. The licence check's outcome is stubbed on the test's own thread
 * only (the singleton is made there, and shutdown checks again there): the program is unchanged,
 * and every other caller of the check is refused as before. {@link #close()} shuts the node down
 * through {@code Bradato.shutdown} and removes it all.
 *
 * <pre>
 * try (NodeStart node = NodeStart.start("demo", "node1", "conf/demo.xml", xml)) {
 *     node.getConfiguration().getApplicationContext().getBean(...);
 * }
 * </pre>
 */
public final class NodeStart implements Closeable {
    /**
     * Snapshot taken before publish and launch set their properties. close puts the whole set
     * back.
     */
    private final Properties savedProperties = (Properties) System.getProperties().clone();
    private final File home;
    private final MockedStatic<LicenseUtils> licence;
    private TestingServer zk;
    private Thread launcher;
    private volatile Throwable launchFailure;

    private NodeStart() throws Exception {
        home = Files.createTempDirectory("node-start").toFile();
        // Stubbed on the thread that calls start. close should run on that same thread, because
        // shutdown checks the licence again there.
        licence = stubLicenceCheck();
    }

    /**
     * Stubs the licence check's outcome on the current thread only, until the returned mock is
     * closed; other threads still run the real check.
     */
    public static MockedStatic<LicenseUtils> stubLicenceCheck() {
        // CALLS_REAL_METHODS keeps every other LicenseUtils method real. Only checkLicense is
        // answered, with a new License.
        MockedStatic<LicenseUtils> licence = Mockito.mockStatic(LicenseUtils.class, Mockito.CALLS_REAL_METHODS);
        licence.when(LicenseUtils::checkLicense).thenReturn(new License());
        return licence;
    }

    /** Starts a node of the project whose only top-level configuration file is the one given. */
    public static NodeStart start(String project, String node, String path, String content) throws Exception {
        return start(project, node, Collections.singletonMap(path, content));
    }

    /**
     * Starts a node: the files (path in the project to content, all top-level configuration
     * files, in the map's order) are published to a new ZooKeeper, then the node starts.
     */
    public static NodeStart start(String project, String node, Map<String, String> files) throws Exception {
        // If publishing or launching fails, close undoes what was done so far before the failure
        // is rethrown. close copes with zk and launcher still being null.
        NodeStart n = new NodeStart();
        try {
            n.publish(project, files);
            n.launch(project, node);
            return n;
        } catch (Exception | Error e) {
            n.close();
            throw e;
        }
    }

    private void publish(String project, Map<String, String> files) throws Exception {
        // These must be set before the node starts, because they place its home and logs under the
        // temporary directory.
        System.setProperty("bradato.home", home.getPath());
        System.setProperty("log.directory", new File(home, "logs").getPath());
        // the node's ports (admin, web, ...) are offsets from its base port
        PsbProperties.setProperty(Platform.PROP_BASEPORT, String.valueOf(ThreadLocalRandom.current().nextInt(200, 500) * 100));
        // Port -1 picks a free port. The data lives under home, so close deletes it.
        zk = new TestingServer(-1, new File(home, "zk"), true);
        CuratorHelper.setConnectionInfo(zk.getConnectString());
        Platform.instance.setProjectName(project);
        // A separate client only for publishing, closed in finally once the files are written,
        // whether or not a write fails.
        GlobalStateClient deploy = AieZooKeeper.createProjectZookeeper(zk.getConnectString());
        try {
            ZookeeperProjectApiImpl api = new ZookeeperProjectApiImpl(deploy);
            for (Map.Entry<String, String> f : files.entrySet()) {
                api.putConfigurationFile(f.getKey(), f.getValue(), true);
            }
        } finally {
            deploy.close();
        }
    }

    /** AieNodeLauncher.launch on its own thread, as the launcher's main thread runs it. */
    private void launch(final String project, final String node) throws Exception {
        final String dataDir = new File(home, "data").getPath();
        PsbProperties.setProperty("data.directory", dataDir);
        // Bradato.start sets the start time last, once the node is up
        final long before = Bradato.getInstance().getStartTime();
        // A daemon thread, so a launch that never returns cannot keep the JVM alive. Any failure
        // is kept for the exception below.
        launcher = new Thread("node-launcher") {
            @Override
            public void run() {
                try {
                    AieNodeLauncher.launch(node, dataDir, project, "default");
                } catch (Throwable t) {
                    launchFailure = t;
                }
            }
        };
        launcher.setDaemon(true);
        launcher.start();
        long end = System.currentTimeMillis() + 120000;
        // Polls every 50 ms for up to 120 s, and ends early if the launcher thread dies.
        while (Bradato.getInstance().getStartTime() == before && launcher.isAlive() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        // An unchanged start time means the node never came up. launchFailure is the cause if the
        // thread threw, and null after a timeout.
        if (Bradato.getInstance().getStartTime() == before) {
            throw new IllegalStateException("the node did not start", launchFailure);
        }
    }

    /** @return the runtime configuration; its application context holds the node's beans */
    public Configuration getConfiguration() {
        return Bradato.getInstance().getConfiguration();
    }

    public ConfigurationManager getConfigurationManager() {
        return Bradato.getInstance().getConfigurationManager();
    }

    /** @return the connection string of the test ZooKeeper */
    public String getZooKeeperConnectString() {
        return zk.getConnectString();
    }

    /** @return the temporary home of this node (bradato.home; data and logs are under it) */
    public File getHome() {
        return home;
    }

    /** Shuts the node down as its admin port's stop does, then ZooKeeper, and deletes its files. */
    @Override
    public void close() {
        try {
            // Shutdown first so the launcher thread can end. join waits at most 60 s.
            AieNodeLauncher.shutdownInternalNode(false);
            if (launcher != null) {
                launcher.join(60000);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // These resets run in finally, so a failed shutdown still releases the stub, ZooKeeper
            // and the project name for the next test.
            licence.close();
            CuratorHelper.close();
            CuratorHelper.setConnectionInfo(null);
            Platform.instance.setProjectName(null);
            try {
                if (zk != null) {
                    zk.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // setProperties replaces the whole set with the snapshot, so properties added since
            // are dropped too.
            System.setProperties(savedProperties);
            FileUtils.deleteQuietly(home);
        }
    }
}
