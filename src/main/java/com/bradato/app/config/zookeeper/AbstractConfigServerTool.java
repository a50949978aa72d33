package com.bradato.app.config.zookeeper;

import com.bradato.bus.Resources;
import com.bradato.commandline.BradatoRunnable;
import com.bradato.global.AieZooKeeper;
import com.bradato.global.GlobalStateClient;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.server.annotation.ConfigurationOption;
import com.bradato.service.CuratorHelper;
import com.bradato.service.Platform;
import com.bradato.util.BradatoLogger;

/**
 * Base of the command-line tools that work on a project through the configuration server
 * (ZooKeeper): the ZooKeeper connection, project and environment options, and the connection
 * itself.
 */
public abstract class AbstractConfigServerTool implements BradatoRunnable {

    /**
     * getClass() names the log after the concrete tool.
     */
    protected final BradatoLogger log = BradatoLogger.getLogger(getClass());

    /** The ZooKeeper connection string given on the command line, or null. */
    protected String zookeeper = null;

    /** The project name given on the command line, or null. */
    protected String projectName = null;

    /**
     * Used when no environment option is given; it is always applied to the platform.
     */
    protected String environment = Platform.DEFAULT_ENVIRONMENT;

    private GlobalStateClient globalStateClient = null;

    @ConfigurationOption(shortOpt = "z", longOpt = "zookeeper", description = "The ZooKeeper connection string (host:port[,host:port...]) of the configuration server")
    public String getZooKeeper() {
        return zookeeper;
    }

    public void setZooKeeper(String zookeeper) {
        this.zookeeper = zookeeper;
    }

    @ConfigurationOption(shortOpt = "n", longOpt = "projectName", description = "The name of the project")
    public String getProjectName() {
        return projectName;
    }

    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }

    @ConfigurationOption(shortOpt = "e", longOpt = "environment", description = "The environment of the project")
    public String getEnvironment() {
        return environment;
    }

    public void setEnvironment(String environment) {
        this.environment = environment;
    }

    /**
     * Loads the properties of the installation, makes the options the platform's connection,
     * project and environment, and connects to the configuration server. The connection stays
     * open until {@link #closeGlobalStateClient()}.
     *
     * @throws BradatoException if the configuration server can not be reached
     */
    protected void initGlobalStateClient() throws BradatoException {
        // The installation properties are loaded before the options below are applied.
        Resources.getBradatoPropertiesFilesLoaded();
        // A null or blank connection string leaves the connection info from the installation in
        // place.
        if (zookeeper != null && !zookeeper.trim().isEmpty()) {
            CuratorHelper.setConnectionInfo(zookeeper.trim());
        }
        // Without a project name the platform's project is left unchanged.
        if (projectName != null) {
            Platform.instance.setProjectName(projectName);
        }
        Platform.instance.setProjectEnvironment(environment);
        // A second call reuses the open connection, though project and environment are set again.
        if (globalStateClient == null) {
            // Connects with the current connection info, from the option if given, else from the
            // installation.
            globalStateClient = AieZooKeeper.createProjectZookeeper(CuratorHelper.getConnectionInfo());
        }
    }

    /** @return the connection made by {@link #initGlobalStateClient()}, or null */
    protected GlobalStateClient getGlobalStateClient() {
        return globalStateClient;
    }

    protected void closeGlobalStateClient() {
        if (globalStateClient != null) {
            globalStateClient.close();
            // Reset so that a later init opens a new connection and a second close does nothing.
            globalStateClient = null;
        }
    }
}
