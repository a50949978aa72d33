package com.bradato.service;

import com.bradato.bus.PsbProperties;
import com.bradato.sdk.esb.DefaultEndpoints;
import com.bradato.util.IOUtils;

import org.apache.curator.framework.CuratorFramework;

/**
 * What this process is within the platform: its node, project and environment, host, base port,
 * mode and fault tolerance, and the ZooKeeper clients of its project.
 *
 * <p>The project's state lives in ZooKeeper under <code>/bradato/projects/&lt;project&gt;</code>;
 * the project curator is namespaced there, and the index and dictionary curators below it
 * (<code>indexes</code> and <code>dictionaries</code>).</p>
 */
public enum Platform {

    /**
     * The single holder of this process's identity. The fields are volatile because setters and
     * getters may run on different threads without a lock.
     */
    instance;

    /** How the indexes of the platform are run. */
    public enum Mode {
        /** Index engines run in their own processes, across a cluster. */
        Clustered,
        /** Index engines run inside the nodes, on local disks. */
        Unclustered
    }

    /** Property naming the base port of this process. */
    public static final String PROP_BASEPORT = "baseport";

    /** Property naming the {@link Mode} of the platform. */
    public static final String PROP_MODE = "platform.mode";

    public static final int DEFAULT_BASEPORT = 17000;

    public static final String DEFAULT_ENVIRONMENT = "default";

    /** The ZooKeeper path under which every project keeps its state. */
    public static final String PROJECTS_PATH = "/bradato/projects";

    private volatile String nodeName = null;
    private volatile String projectName = null;
    private volatile String projectEnvironment = DEFAULT_ENVIRONMENT;
    private volatile String host = null;
    private volatile boolean faultTolerant = false;

    public String getNodeName() {
        return nodeName;
    }

    public void setNodeName(String nodeName) {
        this.nodeName = nodeName;
    }

    public String getProjectName() {
        return projectName;
    }

    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }

    public String getProjectEnvironment() {
        return projectEnvironment;
    }

    /** Sets the environment; null goes back to the default environment. */
    public void setProjectEnvironment(String projectEnvironment) {
        this.projectEnvironment = projectEnvironment == null ? DEFAULT_ENVIRONMENT : projectEnvironment;
    }

    /** @return the host given on the command line, else the local host name */
    public String getHost() {
        // The field is read once into a local, so a concurrent setHost(null) can not slip in
        // between the null check and the return.
        String h = host;
        return h != null ? h : IOUtils.localizedHost(null);
    }

    public void setHost(String host) {
        this.host = host;
    }

    /** @return the base port, from the <code>baseport</code> property (default 17000) */
    public int baseport() {
        // The property is read on each call, so a changed property applies to later port lookups.
        return PsbProperties.getProperty(PROP_BASEPORT, DEFAULT_BASEPORT).intValue();
    }

    /**
     * @return the base port plus the port's offset; the offset may be changed with the port's
     *         property (see {@link DefaultEndpoints.Ports#getPropertyName()})
     */
    public int getPort(DefaultEndpoints.Ports port) {
        // The port's offset is the default of its property. Example: base 17000 and offset 3 give
        // 17003; setting the port's property to 5 gives 17005.
        return baseport() + PsbProperties.getProperty(port.getPropertyName(), Integer.valueOf(port.getOffset())).intValue();
    }

    /** @return the mode named by the <code>platform.mode</code> property, Unclustered by default */
    public Mode mode() {
        return PsbProperties.getProperty(PROP_MODE, Mode.Unclustered);
    }

    public boolean isFaultTolerant() {
        return faultTolerant;
    }

    public void setFaultTolerant(boolean faultTolerant) {
        this.faultTolerant = faultTolerant;
    }

    /** @return the ZooKeeper path of the current project */
    public String getProjectPath() {
        // Every curator getter below goes through here, so none of them works before
        // setProjectName.
        if (projectName == null) {
            throw new IllegalStateException("No project name has been set");
        }
        return PROJECTS_PATH + "/" + projectName;
    }

    /** @return a client whose paths are relative to the project's ZooKeeper path */
    public CuratorFramework getProjectCurator() {
        // Curator namespaces take no leading slash, so it is cut off: project p gives namespace
        // bradato/projects/p. Each call returns a namespaced view of the shared client.
        return CuratorHelper.getClient().usingNamespace(getProjectPath().substring(1));
    }

    /** @return a client whose paths are relative to the project's index state */
    public CuratorFramework getIndexCurator() {
        return CuratorHelper.getClient().usingNamespace(getProjectPath().substring(1) + "/indexes");
    }

    /** @return a client whose paths are relative to the project's dictionaries */
    public CuratorFramework getDictionaryCurator() {
        return CuratorHelper.getClient().usingNamespace(getProjectPath().substring(1) + "/dictionaries");
    }
}
