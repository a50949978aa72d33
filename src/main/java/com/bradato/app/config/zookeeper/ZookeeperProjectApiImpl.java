/*
 * Reads and writes one project's deployment data in ZooKeeper through a GlobalStateClient scoped
 * to projects/<name>, so every path the methods use is relative to the project. Each put or delete
 * of configuration ends by writing the current time to lastUpdate, which getLastUpdate parses
 * back. Plain reads and writes go through read and write, which strip slashes, treat a missing
 * node as null, and turn ZooKeeper failures into BradatoException with the interrupt flag
 * restored. lock and unlock share one Curator mutex and at most one connection listener per
 * instance, guarded by the instance monitor, and close releases the lock if this process holds it.
 */
package com.bradato.app.config.zookeeper;

import com.bradato.global.GlobalStateClient;
import com.bradato.platform.util.BreakableLockListener;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.BradatoRuntimeException;
import com.bradato.sdk.error.PlatformError;
import com.bradato.service.Platform;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.recipes.locks.InterProcessMutex;
import org.apache.curator.framework.state.ConnectionState;
import org.apache.curator.framework.state.ConnectionStateListener;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.data.Stat;

/**
 * A project kept in ZooKeeper under <code>projects/&lt;name&gt;</code> of the given client (the
 * name is the platform's project name). Within the project:
 * <ul>
 * <li><code>config/&lt;path&gt;</code>: the configuration files, one node per path element;</li>
 * <li><code>topLevelFiles</code>: the top level files, one path a line, in deployment order;</li>
 * <li><code>paths/home</code>, <code>paths/project</code>: the directories deployed from;</li>
 * <li><code>lastUpdate</code>: the time of the last configuration change;</li>
 * <li><code>locks/configuration</code>: the configuration lock;</li>
 * <li><code>status/ephemeralOwners</code>: the processes using the project.</li>
 * </ul>
 */
public class ZookeeperProjectApiImpl implements ProjectApi {

    /**
     * Public layout names: PROJECTS is the parent of every project, CONFIG_PREFIX keeps its slash
     * so a file path can be appended to it, DYNAMIC_XML is looked up under CONFIG_PREFIX, and
     * OWNERS holds one child per process using the project.
     */
    public static final String PROJECTS = "projects";
    public static final String CONFIG_PREFIX = "config/";
    public static final String DYNAMIC_XML = "conf/dynamic.xml";
    public static final String OWNERS = "status/ephemeralOwners";

    /**
     * Node names relative to the project client; names with a slash, such as paths/home, get their
     * parents created by write.
     */
    private static final String TOP_LEVEL = "topLevelFiles";
    private static final String HOME_PATH = "paths/home";
    private static final String PROJECT_PATH = "paths/project";
    private static final String LAST_UPDATE = "lastUpdate";
    private static final String CONFIGURATION_LOCK = "locks/configuration";

    private final String projectName;
    private final GlobalStateClient client;

    /**
     * Created on the first lock call and reused afterwards, so repeated lock calls on one instance
     * share the same Curator mutex.
     */
    private InterProcessMutex configurationLock = null;
    /**
     * Non-null only between a lock call that was given a listener and the next unlock; at most one
     * is registered at a time.
     */
    private ConnectionStateListener lockWatcher = null;

    /**
     * @param client a client rooted above the projects (see
     *        {@link com.bradato.global.AieZooKeeper#createProjectZookeeper(String)})
     */
    public ZookeeperProjectApiImpl(GlobalStateClient client) throws BradatoException {
        // The name comes from the platform, not the caller; a slash would add path levels under
        // projects, so it is rejected along with null and empty names.
        this.projectName = Platform.instance.getProjectName();
        if (projectName == null || projectName.isEmpty() || projectName.contains("/")) {
            throw new BradatoException(PlatformError.CONFIGURATION_ERROR, "Invalid project name: %s", projectName);
        }
        // Scopes the client to the project, so later paths such as config or lastUpdate resolve
        // under projects/<name>.
        this.client = client.getChild(PROJECTS + "/" + projectName);
    }

    @Override
    public String getProjectName() {
        return projectName;
    }

    /** @return the client of the project: its paths are relative to the project */
    public GlobalStateClient getClient() {
        return client;
    }

    /** @return the path of the configuration files within the project, ending with a slash */
    public String getConfigurationFilesLocationPrefix() {
        // Returned with its trailing slash so callers can append a file path directly, for example
        // config/ plus conf/a.xml.
        return CONFIG_PREFIX;
    }

    /**
     * @return the path of a project path relative to the root of the client the project was
     *         opened with, without leading or trailing slash (as used in zoo: URLs)
     */
    public String getAbsolutePath(String path) {
        // Trailing slashes are stripped but a leading slash of the argument is kept; for project
        // demo, config/ gives projects/demo/config and null gives projects/demo.
        String p = PROJECTS + "/" + projectName + "/" + (path == null ? "" : path);
        while (p.endsWith("/")) {
            p = p.substring(0, p.length() - 1);
        }
        return p;
    }

    @Override
    public boolean exists() throws BradatoException {
        // A project counts as deployed only when its config node exists; trim turns config/ into
        // config before the lookup.
        return exists(CONFIG_PREFIX);
    }

    /** @return true if the project path exists */
    public boolean exists(String path) throws BradatoException {
        try {
            // A missing node gives a null Stat; IllegalArgumentException covers paths ZooKeeper
            // rejects as malformed.
            return client.exists(trim(path), null) != null;
        } catch (KeeperException | InterruptedException | IllegalArgumentException e) {
            throw readError(e, path);
        }
    }

    @Override
    public boolean isContainsDynamicChanges() throws BradatoException {
        // True when the deployed configuration holds the node config/conf/dynamic.xml.
        return exists(CONFIG_PREFIX + DYNAMIC_XML);
    }

    @Override
    public void deleteProjectConfiguration() throws BradatoException {
        try {
            // Removes the configuration tree, the top level list and both deployment paths but
            // keeps owners, locks and the project node; touch then recreates lastUpdate so readers
            // see the change.
            client.deleteRecursive(trim(CONFIG_PREFIX));
            client.deleteRecursive(TOP_LEVEL);
            client.deleteRecursive("paths");
        } catch (KeeperException | InterruptedException e) {
            throw writeError(e, CONFIG_PREFIX);
        }
        touch();
    }

    @Override
    public void deleteProject() throws BradatoException {
        // Refuses while any process is registered under status/ephemeralOwners; a missing owners
        // node counts as no owners.
        List<String> owners = getOwners();
        if (!owners.isEmpty()) {
            throw new BradatoException(PlatformError.FAILED_WRITE_TO_CONFIG_SERVER, "Project %s is in use by %s", projectName, owners);
        }
        try {
            // The empty path is the project node itself, so this removes everything under
            // projects/<name>, lastUpdate included.
            client.deleteRecursive("");
        } catch (KeeperException | InterruptedException e) {
            throw writeError(e, "");
        }
    }

    /** @return the processes registered as using the project */
    public List<String> getOwners() throws BradatoException {
        try {
            return client.getChildren(OWNERS, null);
        } catch (KeeperException.NoNodeException e) {
            return Collections.emptyList();
        } catch (KeeperException | InterruptedException e) {
            throw readError(e, OWNERS);
        }
    }

    @Override
    public void putHomeDirectoryPath(String path) throws BradatoException {
        write(HOME_PATH, path);
    }

    @Override
    public void putProjectDirectoryPath(String path) throws BradatoException {
        write(PROJECT_PATH, path);
    }

    @Override
    public String getHomeDirectoryPath() throws BradatoException {
        return read(HOME_PATH);
    }

    @Override
    public String getProjectDirectoryPath() throws BradatoException {
        return read(PROJECT_PATH);
    }

    @Override
    public void putConfigurationFile(String path, String content, boolean topLevel) throws BradatoException {
        // Paths are trimmed before use, so /conf/a.xml and conf/a.xml name the same node and
        // appear only once in the top level list.
        write(CONFIG_PREFIX + trim(path), content);
        if (topLevel) {
            // The list is rewritten only when the path is new, so existing entries keep their
            // deployment order; with a.xml listed, adding b.xml writes a.xml and b.xml on two
            // lines.
            List<String> top = new ArrayList<String>(listTopLevelConfigurationFiles());
            if (!top.contains(trim(path))) {
                top.add(trim(path));
                write(TOP_LEVEL, String.join("\n", top));
            }
        }
        touch();
    }

    @Override
    public void updateConfigurationFile(String path, String content, boolean topLevel) throws BradatoException {
        // write overwrites an existing node, so an update and a put of the same path give the same
        // result.
        putConfigurationFile(path, content, topLevel);
    }

    @Override
    public String getConfigurationFile(String path) throws BradatoException {
        // A node written with null content reads back as empty text and is returned; only a
        // missing node raises FILE_NOT_FOUND.
        String text = read(CONFIG_PREFIX + trim(path));
        if (text == null) {
            throw new BradatoException(PlatformError.FILE_NOT_FOUND, "Configuration file %s of project %s not found", path, projectName);
        }
        return text;
    }

    @Override
    public List<String> listAllConfigurationFiles() throws BradatoException {
        List<String> files = new ArrayList<String>();
        try {
            // Walks down from config with an empty relative path, collecting leaf nodes; a missing
            // config node gives an empty list.
            collect(trim(CONFIG_PREFIX), "", files);
        } catch (KeeperException.NoNodeException e) {
            return files;
        } catch (KeeperException | InterruptedException e) {
            throw readError(e, CONFIG_PREFIX);
        }
        // Sorted by path, since ZooKeeper returns children in no guaranteed order.
        Collections.sort(files);
        return files;
    }

    @Override
    public List<String> listTopLevelConfigurationFiles() throws BradatoException {
        String text = read(TOP_LEVEL);
        List<String> files = new ArrayList<String>();
        if (text != null) {
            // Lines are trimmed and blank ones dropped, so a trailing newline or spaces around a
            // path produce no extra entries.
            for (String line : text.split("\n")) {
                if (!line.trim().isEmpty()) {
                    files.add(line.trim());
                }
            }
        }
        return files;
    }

    @Override
    public long getLastUpdate() throws BradatoException {
        String text = read(LAST_UPDATE);
        try {
            // A missing or unparsable timestamp reads as 0, so a project never touched looks older
            // than any update.
            return text == null ? 0L : Long.parseLong(text.trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    /** Takes the configuration lock, waiting as long as needed. */
    public void lock(BreakableLockListener listener) {
        // -1 selects the untimed acquire in the three-argument form.
        lock(listener, -1, TimeUnit.MILLISECONDS);
    }

    /**
     * Takes the configuration lock of the project. The listener, if any, is told when the lock
     * is broken by the loss of the ZooKeeper connection while it is held.
     *
     * @param timeout how long to wait, negative for no limit
     * @throws BradatoRuntimeException if the lock is not obtained in time
     */
    public synchronized void lock(final BreakableLockListener listener, long timeout, TimeUnit units) {
        final CuratorFramework curator = client.getCurator();
        if (configurationLock == null) {
            // The mutex lives at locks/configuration under the project; resolve turns that
            // project-relative name into the path the Curator client works with.
            configurationLock = new InterProcessMutex(curator, client.resolve(CONFIGURATION_LOCK));
        }
        boolean acquired;
        try {
            if (timeout < 0) {
                // Curator's InterProcessMutex is reentrant per thread, so a thread that already
                // holds it returns at once and then needs one release per acquire.
                configurationLock.acquire();
                acquired = true;
            } else {
                acquired = configurationLock.acquire(timeout, units);
            }
        } catch (Exception e) {
            // Any acquire failure, interruption included, becomes an unchecked error; a plain
            // timeout is reported separately below.
            throw new BradatoRuntimeException(PlatformError.FAILED_READ_FROM_CONFIG_SERVER, e, "Failed to lock the configuration of project %s", projectName);
        }
        if (!acquired) {
            throw new BradatoRuntimeException(PlatformError.CONFIGURATION_ERROR, "Timed out after %d %s waiting for the configuration lock of project %s",
                    timeout, units, projectName);
        }
        // Only the first listener is registered; a later lock call while a watcher exists keeps
        // the earlier listener.
        if (listener != null && lockWatcher == null) {
            lockWatcher = new ConnectionStateListener() {
                // Makes lockBroken fire at most once per watcher, even when the connection is
                // first suspended and then lost.
                private boolean told = false;

                @Override
                public synchronized void stateChanged(CuratorFramework c, ConnectionState newState) {
                    // Either state counts as broken, without waiting for LOST after a suspension.
                    if (!told && (newState == ConnectionState.SUSPENDED || newState == ConnectionState.LOST)) {
                        told = true;
                        listener.lockBroken();
                    }
                }
            };
            curator.getConnectionStateListenable().addListener(lockWatcher);
        }
    }

    /** Releases the configuration lock taken by {@link #lock}. */
    public synchronized void unlock() {
        // Removing the watcher before the release means lockBroken is not reported for a lock that
        // is already being given up.
        if (lockWatcher != null) {
            client.getCurator().getConnectionStateListenable().removeListener(lockWatcher);
            lockWatcher = null;
        }
        // Unlock without a prior lock, or after the lock was already released, releases nothing;
        // one release drops one level of a reentrant hold.
        if (configurationLock != null && configurationLock.isAcquiredInThisProcess()) {
            try {
                configurationLock.release();
            } catch (Exception e) {
                throw new BradatoRuntimeException(PlatformError.FAILED_WRITE_TO_CONFIG_SERVER, e, "Failed to unlock the configuration of project %s", projectName);
            }
        }
    }

    /** Releases the lock if held; the client stays open. */
    @Override
    public synchronized void close() {
        if (configurationLock != null && configurationLock.isAcquiredInThisProcess()) {
            unlock();
        }
    }

    @Override
    public String toString() {
        return String.format("project(%s)", projectName);
    }

    /**
     * Depth-first walk in which a node without children is a file, named by its path below config
     * joined with slashes; config/conf/a.xml gives conf/a.xml. A childless config node adds
     * nothing, because its relative path is empty.
     */
    private void collect(String node, String relative, List<String> files) throws KeeperException, InterruptedException {
        List<String> children = client.getChildren(node, null);
        if (children.isEmpty()) {
            if (!relative.isEmpty()) {
                files.add(relative);
            }
            return;
        }
        for (String child : children) {
            collect(node + "/" + child, relative.isEmpty() ? child : relative + "/" + child, files);
        }
    }

    private void touch() throws BradatoException {
        // Stores milliseconds since the epoch as decimal text, the form getLastUpdate parses.
        write(LAST_UPDATE, Long.toString(System.currentTimeMillis()));
    }

    /** Writes a node, creating it and its parents if needed. */
    protected void write(String path, String text) throws BradatoException {
        // Null content is stored as an empty node.
        byte[] data = text == null ? new byte[0] : text.getBytes(StandardCharsets.UTF_8);
        String p = trim(path);
        try {
            if (client.exists(p, null) != null) {
                // Version -1 overwrites whatever version the node has.
                client.setData(p, data, -1);
            } else {
                // Missing parents are created too, so a first write to config/conf/a.xml also
                // creates config and config/conf.
                client.createWithParents(p, data, CreateMode.PERSISTENT);
            }
        } catch (KeeperException | InterruptedException | IllegalArgumentException e) {
            throw writeError(e, path);
        }
    }

    /** @return the text of a node, null if it does not exist */
    protected String read(String path) throws BradatoException {
        try {
            byte[] data = client.getData(trim(path), null, new Stat());
            // A node may hold null data, read here as empty text so that null stays reserved for a
            // missing node.
            return data == null ? "" : new String(data, StandardCharsets.UTF_8);
        } catch (KeeperException.NoNodeException e) {
            return null;
        } catch (KeeperException | InterruptedException | IllegalArgumentException e) {
            throw readError(e, path);
        }
    }

    /**
     * Strips every leading and trailing slash, so /config/ becomes config; inner slashes stay.
     */
    private static String trim(String path) {
        String p = path;
        while (p.startsWith("/")) {
            p = p.substring(1);
        }
        while (p.endsWith("/")) {
            p = p.substring(0, p.length() - 1);
        }
        return p;
    }

    private BradatoException readError(Exception e, String path) {
        // Restores the interrupt flag that InterruptedException cleared, so callers further up
        // still see the interruption.
        if (e instanceof InterruptedException) {
            Thread.currentThread().interrupt();
        }
        return new BradatoException(PlatformError.FAILED_READ_FROM_CONFIG_SERVER, e, "Failed to read %s of project %s", path, projectName);
    }

    private BradatoException writeError(Exception e, String path) {
        // Same interrupt handling as readError, with the write error code.
        if (e instanceof InterruptedException) {
            Thread.currentThread().interrupt();
        }
        return new BradatoException(PlatformError.FAILED_WRITE_TO_CONFIG_SERVER, e, "Failed to write %s of project %s", path, projectName);
    }
}
