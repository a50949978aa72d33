package com.bradato.admin.api.model.config;

import com.bradato.agent.model.ConfigurationChangeSet;
import com.bradato.app.config.Configuration;
import com.bradato.app.config.CoordinatedCommandQueue;
import com.bradato.app.config.global.ConfigurationFactory;
import com.bradato.app.config.zookeeper.EphemeralOwnerProjectApi;
import com.bradato.app.config.zookeeper.ZookeeperProjectApiImpl;
import com.bradato.app.config.zookeeper.commandqueue.ZooKeeperCommandQueue;
import com.bradato.app.config.zookeeper.groups.EphemeralZooKeeperGlobalVariable;
import com.bradato.app.config.zookeeper.groups.ZooKeeperGlobalMap;
import com.bradato.app.config.zookeeper.groups.ZooKeeperGlobalMapListener;
import com.bradato.app.config.zookeeper.groups.ZooKeeperGlobalMembership;
import com.bradato.app.config.zookeeper.groups.ZooKeeperGlobalVariable;
import com.bradato.app.config.zookeeper.groups.ZooKeeperMasterEngineElection;
import com.bradato.app.config.zookeeper.lock.ExclusiveZooKeeperLock;
import com.bradato.app.config.zookeeper.zoo.Handler;
import com.bradato.bus.Resources;
import com.bradato.global.AieZooKeeper;
import com.bradato.global.GlobalStateClient;
import com.bradato.platform.perfmon.integration.StandalonePerformanceMonitor;
import com.bradato.platform.util.BreakableLock;
import com.bradato.platform.util.BreakableLockListener;
import com.bradato.platform.util.BreakableReadWriteLock;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.BradatoRuntimeException;
import com.bradato.sdk.error.PlatformError;
import com.bradato.sdk.server.global.GlobalMap;
import com.bradato.sdk.server.global.GlobalMapListener;
import com.bradato.util.BradatoLogger;
import com.bradato.util.IOUtils;
import com.bradato.util.XMLUtils;

import java.io.Closeable;
import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FilenameUtils;
import org.apache.zookeeper.KeeperException;
import org.dom4j.Document;
import org.springframework.context.support.GenericApplicationContext;

/**
 * A configuration manager implementation that reads its configuration
 * from ZooKeeper.
 */
public class ZookeeperConfigurationManager implements ConfigurationManager {
  
  private static final String DYNAMIC_XML_LOCATION = "conf/dynamic.xml";
  private static final BradatoLogger log = BradatoLogger.getLogger(ZookeeperConfigurationManager.class);

  private final String connectionInfo;
  
  /**
   * The base configuration. Static config of the topology.
   */
  private Configuration baseCfg = null;
  
  /**
   * The 'live' configuration contains all dynamic changes on top of the
   * base configuration, meaning the baseConfig is a subset of this.
   */
  private Configuration cfg = null;

  private final ZookeeperProjectApiImpl projectApi;
  private final CoordinatedCommandQueue commandQueue;
  
  private final Set<Closeable> closeables = new HashSet<>();
  private volatile boolean closed = false;
  private BreakableLockListener projectApiBrokenLockListener = null;
  private final String nodeName;
  private GlobalStateClient client;

  private GenericApplicationContext rootCtx = null;

  
  /**
   * Constructor with zookeeper connection and project id.
   * @param connectionInfo The connection info for the zookeeper cluster.
   * @param projectName The name of the project to use.
   * @throws BradatoException If there are issues reading or other problems connecting to zookeeper.
   */
  public ZookeeperConfigurationManager(String connectionInfo, String projectName) throws BradatoException {
    this(connectionInfo, projectName, null);
  }

  
  /** Constructor with node name.
   * @param nodeName The node name. If null, only project-wide config files will be accessed. 
   * @param connectionInfo The zookeeper connection info.
   * @param projectName The project name.
   * @throws BradatoException If an exception occurs.
   */
  public ZookeeperConfigurationManager(String connectionInfo, String projectName, String nodeName) throws BradatoException {
    super();
    this.nodeName = nodeName;
    client = AieZooKeeper.createProjectZookeeper(connectionInfo);
    if (nodeName == null) {
      projectApi = addCloseable(new ZookeeperProjectApiImpl(client));
    } else {
      // Register node name as an ephemeral owner so it doesn't get deleted when in use
      projectApi = (ZookeeperProjectApiImpl) addCloseable(new EphemeralOwnerProjectApi(client, nodeName,
          "status/ephemeralOwners/cfgMgr-"));
    }

    // On failure the API and client are closed by hand because the constructor throws and shutdown
    // will never run; the API is still left in closeables, but that set belongs to this
    // unreachable object.
    if (!projectApi.exists()) {
      IOUtils.close(projectApi);
      IOUtils.close(client);
      throw new BradatoException(PlatformError.FAILED_READ_FROM_CONFIG_SERVER, "Incorrect project name (%s) or project not deployed for node %s", projectName, nodeName);
    }
    // The queue uses the project-scoped client from the project API rather than the raw client, so
    // its "dynamic" node is resolved inside the project.
    commandQueue = (CoordinatedCommandQueue) addCloseable(new ZooKeeperCommandQueue(projectApi.getClient(), "dynamic"));
    this.connectionInfo = connectionInfo;
    // Registers the zoo: URL handler on the parent client so the zoo URIs built by toZooUrl can be
    // opened while the configuration is read.
    Handler.register(projectApi.getClient().getParentClient());
  }
  
  public void load(URI ... locations) throws BradatoException {
    URI[] fixedUris = getConfigurationUrisForConfigurationFactory(projectApi.listTopLevelConfigurationFiles());
    cfg = new Configuration(projectApi.getProjectName());
    ConfigurationFactory fac = new ConfigurationFactory(cfg, false);
    fac.setImportRewriter(new ZookeeperImportRewriter());
    fac.configure(fixedUris);
    // Snapshot taken after the topology files are applied but before dynamic.xml, so the base
    // configuration never includes dynamic changes while cfg keeps layering them on the same
    // instance.
    baseCfg = cfg.clone();
    // The dynamic file is optional; the existence check uses the full prefixed path, while
    // convertToZooUri is given the path relative to the configuration prefix.
    if (projectApi.exists(projectApi.getConfigurationFilesLocationPrefix() + DYNAMIC_XML_LOCATION)) {
      fac.configure(convertToZooUri(DYNAMIC_XML_LOCATION));
    }

    // Make sure node name exists in topology
    if (nodeName != null && cfg.getTopology().getNode(nodeName) == null) {
      throw new BradatoException(PlatformError.CONFIGURATION_ERROR, "no node named %s found in configuration topology", nodeName);
    }
  }

  @Override
  public Configuration getBaseConfiguration() {
    return baseCfg;
  }
  
  private URI[] getConfigurationUrisForConfigurationFactory(List<String> zooConfigFiles) throws BradatoException {
    List<URI> uris = new ArrayList<>();
    for (String file : zooConfigFiles) {
      uris.add(convertToZooUri(file));
    }
    return uris.toArray(new URI[0]);
  }
  
  private URI convertToZooUri(String path) throws BradatoException {
    return IOUtils.toUri(toZooUrl(path));
  }
  
  @Override
  public void save(Collection<ConfigurationChangeSet<?>> changeSets) throws BradatoException {
    Document dynDoc = LocalFileSystemConfigurationManager.buildDocument(changeSets);
    String dynXml = XMLUtils.prettyPrint(dynDoc);
    projectApi.updateConfigurationFile(DYNAMIC_XML_LOCATION, dynXml, false);
  }


  @Override
  public Configuration getConfiguration() {
    return cfg;
  }
  
  /**
   * Idempotent: the closed flag is set in finally, so even if a close throws, later calls do
   * nothing and addCloseable rejects new objects.
   */
  @Override
  public synchronized void shutdown() {
    if (!closed) {
      try {
        for (Closeable c : closeables) {
          IOUtils.close(c);
        }
        if (rootCtx != null) {
          rootCtx.close();
          rootCtx = null;
        }
        // The client is closed last because every closeable and the root context were built on top
        // of it.
        IOUtils.close(client, log, "globalStateClient");
      } finally {
        closed = true;
      }
    }
  }

  @Override
  public CoordinatedCommandQueue getCommandQueue() {
    return commandQueue;
  }

  
  @Override
  public GlobalMap createGlobalMap(String name) throws BradatoException {
    return addCloseable(new ZooKeeperGlobalMap(projectApi.getClient(), name));
  }
  
  @Override
  public Closeable addGlobalMapListener(String name, GlobalMapListener listener) throws BradatoException {
    return addCloseable(new ZooKeeperGlobalMapListener(projectApi.getClient(), name, listener));
  }
  
  @Override
  public long getLastUpdate() throws BradatoException {
    return projectApi.getLastUpdate();
  }

  /**
   * Locks are not registered through addCloseable, so shutdown does not release them and callers
   * must close them.
   */
  @Override
  public synchronized BreakableLock createLock(String path, BreakableLockListener listener) throws BradatoException {
    return new ExclusiveZooKeeperLock(projectApi.getClient(), path, listener);
  }

  public BreakableReadWriteLock createReadWriteLock(String name, BreakableLockListener listener) throws BradatoException {
    return new BreakableReadWriteLockImpl(name,nodeName,this,listener);
  }
  
  @Override
  public GlobalVariable createGlobalVariable(String name) throws BradatoException {
    return addCloseable(new ZooKeeperGlobalVariable(projectApi.getClient(), name));
  }

  /**
   * Create a global variable whose scope is tied to that of a particular event (usually a connection).
   * @param name Name of the global variable.
   * @return The global variable.
   * @throws BradatoException If an exception occurs.
   */
  public GlobalVariable createEphemeralGlobalVariable(String name) throws BradatoException {
    return addCloseable(new EphemeralZooKeeperGlobalVariable(projectApi.getClient(), name));
  }

  @Override
  public GlobalMembership createGlobalMembership() throws BradatoException {
    return addCloseable(new ZooKeeperGlobalMembership(projectApi.getClient()));
  }
  
  @Override
  public MasterEngineElection createMasterElection(String electionName) throws BradatoException {
    return addCloseable(new ZooKeeperMasterEngineElection(projectApi.getClient(), electionName));
  }

  @Override
  public String toString() {
    return String.format("zookeeper(%s)", connectionInfo);
  }
  
  private String toZooUrl(String resource) {
    String prefix = projectApi.getAbsolutePath(projectApi.getConfigurationFilesLocationPrefix());
    return String.format("%s:/%s/%s", "zoo", prefix, resource);
  }
  
  /**
   * Maps import paths found in configuration files to zoo URLs inside the project's ZooKeeper
   * tree, so imports written as local file paths resolve in ZooKeeper.
   */
  private class ZookeeperImportRewriter implements ConfigurationFactory.ImportRewriter {
    private final String home;
    private final String project;
    
    public ZookeeperImportRewriter() throws BradatoException {
      home = projectApi.getHomeDirectoryPath();
      project = projectApi.getProjectDirectoryPath();
    }

    @Override
    public String rewrite(String resource) throws BradatoException {
      // Remove project name or AIE home from import.
      resource = FilenameUtils.separatorsToUnix(resource); // On windows systems, the import file is given as a windows path
      // The project path is stripped before the home path; the extra character removed is the
      // separator after the prefix, so a resource exactly equal to the prefix would throw
      // StringIndexOutOfBoundsException.
      if (resource.startsWith(project)) {
        resource = resource.substring(project.length() + 1);
      }
      if (resource.startsWith(home)) {
        resource = resource.substring(home.length() + 1);
      }
      
      // Check the resource as given, prefixed by "conf/", and prefixed by "BRADATO_HOME/conf/". Use the first that exists.
      // Cannot use "BRADATO_HOME/" because resource may also be in the project folder.
      String res = null;
      String fullpath = projectApi.getConfigurationFilesLocationPrefix();
      try {
        // Check if file exists as given
        res = returnIfExists(fullpath, resource);
        if (res == null) {
          res = returnIfExists(fullpath, "conf/" + resource);
        }
        if (res == null) {
          res = returnIfExists(fullpath, "BRADATO_HOME/conf/" + resource);
        }
        if (res == null) {
          // Falling back to the name as given means a missing import is reported with the path the
          // user wrote rather than with null.
          res = resource; // Return the file name as given, even if it doesn't exist so that the error message makes sense
        }
      } catch (Exception e) {
        // Any failure here, including an interrupt, is wrapped so that configuration loading stops
        // with the resource name in the message.
        throw new BradatoException(PlatformError.UNHANDLED_EXCEPTION, e, "Exception checking if configuration resource %s exists", resource);
      }
      
      return toZooUrl(res);
    }
  }
  
  /**
   * Returns the resource if it exists under the given configuration path, otherwise null.
   */
  private String returnIfExists(String configpath, String resource) throws KeeperException, InterruptedException {
    try {
      if (projectApi.getClient().exists(configpath+resource, null) == null) {
        return null;
      } else {
        return resource;
      }
    } catch (IllegalArgumentException ex) {
      // Could not convert resource name to a zookeeper path
      return null;
    }
    
  }

  
  /**
   * Synchronized with shutdown so an object cannot be added after the closeables have been closed
   * and then leak.
   */
  private synchronized <T extends Closeable> T addCloseable(T closeable) {
    if (closed) {
      throw new IllegalStateException("Creating new global state objects when the configuration manager is shutdown is not allowed");
    }
    closeables.add(closeable);
    return closeable;
  }
  
  @Override
  public void lockConfiguration(long timeout, TimeUnit units) {
    // The configuration lock is taken first and only then are in-flight dynamic changes drained,
    // so no new change can start while we wait.
    projectApi.lock(projectApiBrokenLockListener,timeout, units);
    try {
      // This polls every 500 ms; the timeout applies only to acquiring the lock, not to this wait,
      // which can run without bound.
      while (commandQueue.isWorkInProgress()) {
        log.info("Waiting for current dynamic change to complete");
        Thread.sleep(500);
      }
    } catch (Exception ex) {
      projectApi.unlock();
      throw new BradatoRuntimeException(PlatformError.UNHANDLED_EXCEPTION, ex, "Exception while waiting for %s %s for current dynamic change to complete, lock not obtained", timeout, units);
    }
  }
  
  public void lockConfiguration() {
    projectApi.lock(projectApiBrokenLockListener);
    try {
      while (commandQueue.isWorkInProgress()) {
        log.info("Waiting for current dynamic change to complete");
        Thread.sleep(500);
      }
    } catch (Exception ex) {
      projectApi.unlock();
      throw new BradatoRuntimeException(PlatformError.UNHANDLED_EXCEPTION, ex, "Exception while waiting for current dynamic change to complete, lock not obtained");
    }
  }
  
  @Override
  public void unlockConfiguration() {
    projectApi.unlock();
  }

  @Override
  public GlobalStateClient getGlobalStateClient() {
    return projectApi.getClient();
  }

  /**
   * Returns the ProjectApi.
   * @return The ProjectApi object.
   */
  public ZookeeperProjectApiImpl getProjectApi() {
    return projectApi;
  }

  @Override
  public void setConfigurationBreakableLockListener(BreakableLockListener bll) {
    // Read by lockConfiguration at the time of the lock, so it must be set before locking for the
    // listener to be notified.
    projectApiBrokenLockListener = bll;
  }


  @Override
  public URI getDynamicConfigurationURI() throws BradatoException {
    if (projectApi.isContainsDynamicChanges()) {
      // Resolved through the import rewriter so the returned URI uses the same lookup order as
      // imports during load.
      return URI.create(new ZookeeperImportRewriter().rewrite(DYNAMIC_XML_LOCATION));
    }
    return null;
  }
  
  /**
   * @return The connection information for ZooKeeper. Can be used on another IP or machine
   *      to connect to the same ZooKeeper instance.
   */
  public String getConnectionInfo() {
    return connectionInfo;
  }

  @Override
  public synchronized GenericApplicationContext getRootContext(Map<String, Object> singletons) {
    // Created lazily once; later calls return the same context whatever singletons they pass, and
    // shutdown closes and clears it.
    if (rootCtx == null) {
      // the node's own performance monitor, as LocalFileSystemConfigurationManager starts it
      StandalonePerformanceMonitor perfmon = addCloseable(new StandalonePerformanceMonitor());
      perfmon.setDataDirectory(new File(Resources.getDataDirectory(), "data-perfmon").getAbsolutePath());
      try {
        perfmon.start();
      } catch (BradatoException e) {
        throw new RuntimeException(e);
      }
      rootCtx = ConfigurationManagerUtils.createRootContext(this, singletons);
    }
    return rootCtx;
  }
}
