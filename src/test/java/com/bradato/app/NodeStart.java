package com.bradato.app;

import com.bradato.admin.api.model.config.GlobalVariable;
import com.bradato.admin.api.model.config.ZookeeperConfigurationManager;
import com.bradato.app.config.Configuration;
import com.bradato.app.config.ConfigurationProcessor;
import com.bradato.app.config.modules.Modules;
import com.bradato.global.AieZooKeeper;
import com.bradato.app.config.zookeeper.EphemeralOwnerProjectApi;
import com.bradato.app.config.zookeeper.ZookeeperProjectApiImpl;
import com.bradato.bus.PsbProperties;
import com.bradato.service.CuratorHelper;
import com.bradato.esb.audit.AuditUtils;
import com.bradato.mule.MuleUtils;
import com.bradato.mule.avm.BradatoConnector;
import com.bradato.platform.esb.exposedapi.ExposedApiManager;
import com.bradato.service.Platform;
import com.bradato.sysstate.NoOpSystemStateMonitor;
import com.bradato.sysstate.SystemState;
import com.bradato.sysstate.SystemStateMonitor;
import com.bradato.transport.ClientTransportRegistry;
import com.bradato.util.IOUtils;
import com.bradato.util.MessageLifecycleState;
import com.bradato.util.MessageUtils;
import com.bradato.util.ObjectUtils;
import com.bradato.global.GlobalStateClient;

import java.io.Closeable;
import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.apache.curator.test.TestingServer;
import org.mule.MuleManager;
import org.springframework.context.support.GenericApplicationContext;

/**
 * A node started behind the licence check, for tests: ZooKeeper (Curator's TestingServer), the
 * project's files published to it, then the steps of {@code AieNodeLauncher.launch} after
 * {@code Bradato.getInstance()} (initializeZoo) and of {@code Bradato.start} after its
 * constructor, in the same order. {@link #close()} stops and removes all of it.
 *
 * <pre>
 * try (NodeStart node = NodeStart.start("demo", "node1", "conf/demo.xml", xml)) {
 *     node.getConfiguration().getApplicationContext().getBean(...);
 * }
 * </pre>
 */
public final class NodeStart implements Closeable {
    private final Properties savedProperties = (Properties) System.getProperties().clone();
    private final File home;
    private TestingServer zk;
    private EphemeralOwnerProjectApi agentProjectApi;
    private ZookeeperConfigurationManager cfgMgr;
    private GenericApplicationContext rootCtx;
    private Configuration cfg;
    private final MessageLifecycleState messagingLifecycle = new MessageLifecycleState();

    private NodeStart() throws Exception {
        home = Files.createTempDirectory("issue15-node").toFile();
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
        System.setProperty("bradato.home", home.getPath());
        System.setProperty("log.directory", new File(home, "logs").getPath());
        zk = new TestingServer(-1, new File(home, "zk"), true);
        Platform.instance.setProjectName(project);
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

    /** AieNodeLauncher.launch and initializeZoo, then Bradato.start, without the Bradato instance. */
    private void launch(String project, String node) throws Exception {
        PsbProperties.setProperty("data.directory", new File(home, "data").getPath());
        Platform.instance.setProjectName(project);
        Platform.instance.setNodeName(node);
        Platform.instance.setProjectEnvironment("default");

        // AieNodeLauncher.initializeZoo
        CuratorHelper.setConnectionInfo(zk.getConnectString());
        String hostPort = CuratorHelper.getConnectionInfo();
        GlobalStateClient client = AieZooKeeper.createProjectZookeeper(hostPort);
        agentProjectApi = new EphemeralOwnerProjectApi(client, node, "status/ephemeralOwners/agent-", true);
        cfgMgr = new ZookeeperConfigurationManager(hostPort, project, node);
        cfgMgr.load();
        if (cfgMgr.getBaseConfiguration().getTopology().getNode(node) == null) {
            throw new IllegalStateException(node + " is not declared in the topology");
        }

        // Bradato.start(cfgMgr, false)
        GlobalVariable shutdownMode = Bradato.shutdownModeGlobalVariable(cfgMgr, node);
        shutdownMode.set(Bradato.ShutdownMode.safe.toString());
        Modules.getInstalledModules();
        cfg = cfgMgr.getConfiguration();
        BradatoConnector.setRejectNewMessages(false);
        messagingLifecycle.starting();
        Configuration baseCfg = cfgMgr.getBaseConfiguration();
        Configuration sourceCfg = cfg.clone();
        MessageUtils.setDefaultTransportProtocol("avm");
        Map<String, Object> singletons = ObjectUtils.newMap(
                Bradato.AIE_BASE_CONFIGURATION_BEAN_NAME, baseCfg,
                Bradato.AIE_SOURCE_CONFIGURATION_BEAN_NAME, sourceCfg,
                Bradato.AIE_RUNTIME_CONFIGURATION_BEAN_NAME, cfg,
                Bradato.AIE_MESSAGING_LIFECYCLE_BEAN_NAME, messagingLifecycle,
                Bradato.AIE_EXPOSED_API_MANAGER_BEAN_NAME, new ExposedApiManager());
        rootCtx = cfgMgr.getRootContext(singletons);
        Platform.instance.setFaultTolerant(cfg.isFaultTolerant());
        new ConfigurationProcessor(cfg).postProcess(rootCtx, true);

        System.setProperty("org.mule.start.after.config", "false");
        MuleUtils.initializeMuleInstance(cfg, node);
        MuleManager.getInstance().start();
        MuleUtils.triggerPostStartActions(cfg);
        SystemState.setMonitor((SystemStateMonitor) cfg.getApplicationContext().getBean(SystemStateMonitor.class));
        AuditUtils.startAuditBatching();
        messagingLifecycle.started();

        new ConfigurationProcessor(cfg).processAieStartedBeans();
    }

    /** @return the runtime configuration; its application context holds the node's beans */
    public Configuration getConfiguration() {
        return cfg;
    }

    /** @return the root context (the singletons Bradato.start registers, and the manager) */
    public GenericApplicationContext getRootContext() {
        return rootCtx;
    }

    public ZookeeperConfigurationManager getConfigurationManager() {
        return cfgMgr;
    }

    /** @return the connection string of the test ZooKeeper */
    public String getZooKeeperConnectString() {
        return zk.getConnectString();
    }

    /** @return the temporary home of this node (bradato.home; data and logs are under it) */
    public File getHome() {
        return home;
    }

    /** Stops the node as Bradato's shutdown and cleanup do, then ZooKeeper, and deletes its files. */
    @Override
    public void close() {
        try {
            messagingLifecycle.inShutdown();
            if (MuleManager.isInstanciated()) {
                try {
                    MuleManager.getInstance().stop();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                MuleManager.getInstance().dispose();
            }
            if (cfg != null && cfg.getApplicationContext() != null) {
                cfg.getApplicationContext().close();
            }
            AuditUtils.stopAuditBatching();
            if (rootCtx != null) {
                rootCtx.close();
            }
            if (cfgMgr != null) {
                cfgMgr.shutdown();
            }
            if (agentProjectApi != null) {
                IOUtils.close(agentProjectApi);
                IOUtils.close(agentProjectApi.getClient());
            }
        } finally {
            BradatoConnector.clearTransports();
            ClientTransportRegistry.resetTransports();
            BradatoConnector.setRejectNewMessages(false);
            messagingLifecycle.shutdown();
            SystemState.setMonitor(new NoOpSystemStateMonitor());
            CuratorHelper.close();
            CuratorHelper.setConnectionInfo(null);
            Platform.instance.setProjectName(null);
            PsbProperties.setProperty("data.directory", null);
            try {
                if (zk != null) {
                    zk.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            System.setProperties(savedProperties);
            FileUtils.deleteQuietly(home);
        }
    }
}
