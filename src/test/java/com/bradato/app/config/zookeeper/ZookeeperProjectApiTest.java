/*
 * Tests the ZooKeeper-backed project API against one in-process test server shared by the class.
 * Two separate clients, root and other, act as two processes, so ownership and locking are checked
 * across them. setUp gives each test a fresh project name from a counter so one test's nodes do
 * not show up in the next, and tearDown clears it. The tests cover storing and listing
 * configuration files, reading them as zoo: URLs, ephemeral owners that block deletion, the
 * cross-process lock, loading deployed properties, and a repository that publishes model maps.
 */
package com.bradato.app.config.zookeeper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bradato.app.config.zookeeper.zoo.Handler;
import com.bradato.bus.PsbProperties;
import com.bradato.global.AieZooKeeper;
import com.bradato.global.GlobalStateClient;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.BradatoRuntimeException;
import com.bradato.sdk.event.SystemEvent;
import com.bradato.service.CuratorHelper;
import com.bradato.service.Platform;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.apache.curator.test.TestingServer;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class ZookeeperProjectApiTest {

    private static TestingServer server;
    /**
     * Counter behind the per-test project names ptest1, ptest2 and so on.
     */
    private static int projects = 0;
    private static GlobalStateClient root;
    private static GlobalStateClient other;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new TestingServer(true);
        root = AieZooKeeper.createProjectZookeeper(server.getConnectString());
        other = AieZooKeeper.createProjectZookeeper(server.getConnectString());
    }

    @AfterClass
    public static void stopServer() throws Exception {
        root.close();
        other.close();
        CuratorHelper.close();
        CuratorHelper.setConnectionInfo(null);
        server.close();
    }

    @Before
    public void setUp() {
        Platform.instance.setProjectName("ptest" + (++projects));
    }

    @After
    public void tearDown() {
        Platform.instance.setProjectName(null);
    }

    @Test
    public void deployReadAndDeleteConfiguration() throws Exception {
        ZookeeperProjectApiImpl api = new ZookeeperProjectApiImpl(root);
        assertFalse(api.exists());
        api.putHomeDirectoryPath("/opt/home");
        // The boolean marks a top-level file: p.xml and q.xml are passed true and appear in the
        // top-level list, while the properties file shows only in the full list.
        api.putConfigurationFile("conf/p.xml", "<p/>", true);
        api.putConfigurationFile("BRADATO_HOME/conf/x.properties", "k=v", false);
        api.putConfigurationFile("conf/q.xml", "<q/>", true);
        assertTrue(api.exists());
        assertEquals(Arrays.asList("conf/p.xml", "conf/q.xml"), api.listTopLevelConfigurationFiles());
        // Both lists come back sorted by path, though the files were put as p, x, q.
        assertEquals(Arrays.asList("BRADATO_HOME/conf/x.properties", "conf/p.xml", "conf/q.xml"), api.listAllConfigurationFiles());
        assertEquals("<q/>", api.getConfigurationFile("conf/q.xml"));
        assertEquals("/opt/home", api.getHomeDirectoryPath());
        // Only the home path was stored, so the project path is null.
        assertNull(api.getProjectDirectoryPath());
        assertTrue(api.getLastUpdate() > 0);

        assertFalse(api.isContainsDynamicChanges());
        // Writing the dynamic file is what marks the project as holding dynamic changes.
        api.updateConfigurationFile(ZookeeperProjectApiImpl.DYNAMIC_XML, "<d/>", false);
        assertTrue(api.isContainsDynamicChanges());

        // the files can be read as zoo: URLs, as the configuration manager loads them
        Handler.register(api.getClient().getParentClient());
        // The URL is the absolute path of the configuration files prefix followed by the file's
        // relative name.
        URL url = new URL(String.format("zoo:/%s/%s", api.getAbsolutePath(api.getConfigurationFilesLocationPrefix()), "conf/p.xml"));
        try (InputStream in = url.openStream()) {
            // A 16-byte buffer holds the whole three-character file, so a single read returns all
            // of it.
            byte[] b = new byte[16];
            int n = in.read(b);
            assertEquals("<p/>", new String(b, 0, n, StandardCharsets.UTF_8));
        }

        api.deleteProjectConfiguration();
        assertFalse(api.exists());
        assertEquals(Collections.emptyList(), api.listAllConfigurationFiles());
        try {
            api.getConfigurationFile("conf/q.xml");
            fail("deleted file read");
        } catch (BradatoException expected) {
            // gone
        }
    }

    @Test
    public void ownersKeepTheProjectFromDeletionAndAUniqueOwnerIsRefusedTwice() throws Exception {
        // The final true makes the owner unique per node name, so a second agent for node1 from
        // the other client is refused.
        EphemeralOwnerProjectApi agent = new EphemeralOwnerProjectApi(root, "node1", "status/ephemeralOwners/agent-", true);
        try {
            new EphemeralOwnerProjectApi(other, "node1", "status/ephemeralOwners/agent-", true);
            fail("second agent of node1 accepted");
        } catch (BradatoException expected) {
            // node1 already running
        }
        ZookeeperProjectApiImpl api = new ZookeeperProjectApiImpl(other);
        api.putConfigurationFile("conf/p.xml", "<p/>", true);
        try {
            // The live owner under the project blocks deleteProject; once agent is closed, the
            // same call succeeds.
            api.deleteProject();
            fail("project in use deleted");
        } catch (BradatoException expected) {
            // in use
        }
        agent.close();
        api.deleteProject();
        assertFalse(api.exists());
    }

    @Test
    public void configurationLockIsExclusiveAcrossProcesses() throws Exception {
        ZookeeperProjectApiImpl first = new ZookeeperProjectApiImpl(root);
        ZookeeperProjectApiImpl second = new ZookeeperProjectApiImpl(other);
        // first gets the lock; second waits 200 ms and throws a runtime exception, then gets it
        // once first has unlocked.
        first.lock(null, 1, TimeUnit.SECONDS);
        try {
            second.lock(null, 200, TimeUnit.MILLISECONDS);
            fail("lock taken twice");
        } catch (BradatoRuntimeException expected) {
            // timed out
        }
        first.unlock();
        second.lock(null, 1, TimeUnit.SECONDS);
        second.unlock();
    }

    @Test
    public void loadsTheDeployedPropertiesOfTheEnvironment() throws Exception {
        ZookeeperProjectApiImpl api = new ZookeeperProjectApiImpl(root);
        // The home file loads first and the project file overrides it, so b reads project, while
        // the prod environment file is not loaded in this test.
        api.putConfigurationFile("BRADATO_HOME/conf/bradato.properties", "zptest.a=home\nzptest.b=home\n", false);
        api.putConfigurationFile("conf/app.properties", "zptest.b=project\n", false);
        api.putConfigurationFile("conf/environments/prod/e.properties", "zptest.c=prod\n", false);
        try {
            ZooProperties.loadBradatoProperties();
            assertEquals("home", PsbProperties.getProperty("zptest.a"));
            assertEquals("project", PsbProperties.getProperty("zptest.b"));
            assertNull(PsbProperties.getProperty("zptest.c"));
        } finally {
            // The keys are cleared in finally so these values do not carry over into other tests
            // in the same JVM.
            PsbProperties.setProperty("zptest.a", null);
            PsbProperties.setProperty("zptest.b", null);
            PsbProperties.setProperty("zptest.c", null);
        }
    }

    @Test
    public void repositoryPublishesAndReplacesModels() throws Exception {
        ZooKeeperRepository<SystemEvent> repo = new ZooKeeperRepository<SystemEvent>(SystemEvent.class);
        SystemEvent one = new SystemEvent(SystemEvent.Severity.SYS_INFO, "test", "one");
        SystemEvent two = new SystemEvent(SystemEvent.Severity.SYS_WARN, "test", "two");
        java.util.Map<String, SystemEvent> models = new java.util.HashMap<String, SystemEvent>();
        models.put("one", one);
        models.put("two", two);
        // The first publish of both models returns an empty result; the second, with one dropped,
        // returns a result of size two, and the repository then holds only two.
        assertTrue(ZooKeeperRepository.publish(SystemEvent.class, models).isEmpty());
        assertEquals("two", repo.get("two").getDescription());
        models.remove("one");
        assertEquals(2, ZooKeeperRepository.publish(SystemEvent.class, models).size());
        assertEquals(Collections.singleton("two"), repo.getAll().keySet());
        assertNull(repo.get("one"));
    }
}
