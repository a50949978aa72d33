package com.bradato.app.config.zookeeper;

import com.bradato.platform.store.ZooKeeperStoreUtils;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.error.ConfigurationError;
import com.bradato.sdk.event.SystemEvent;
import com.bradato.service.AieServiceInfo;
import com.bradato.util.StringUtils;

import java.util.List;

import org.apache.curator.x.discovery.ServiceInstance;

/**
 * Base of the tools that change a deployed project (deploy, replace, export, delete): they get
 * the project's {@link ProjectApi} on the configuration server.
 */
public abstract class AbstractProjectTool extends AbstractConfigServerTool {

    /**
     * Checks the options, connects, offers the project's stores in this process, runs the tool on
     * the project and closes the connection. A failure of the tool goes to {@link #handleException(ProjectApi, BradatoException)}.
     */
    @Override
    public int run() throws BradatoException {
        // Options are checked before connecting, so a bad command line fails without reaching the
        // configuration server.
        validate();
        initGlobalStateClient();
        List<ServiceInstance<AieServiceInfo>> stores = ZooKeeperStoreUtils.registerStores();
        try {
            ZookeeperProjectApiImpl api = new ZookeeperProjectApiImpl(getGlobalStateClient());
            try {
                // Only BradatoException goes to handleException. Other exceptions pass through the
                // finally blocks, which still clean up.
                return run(api);
            } catch (BradatoException ex) {
                return handleException(api, ex);
            } finally {
                // The API is closed before the stores are unregistered and the connection closed,
                // since it works through that connection.
                api.close();
            }
        } finally {
            // Runs even when creating the API fails.
            ZooKeeperStoreUtils.unregisterStores(stores);
            closeGlobalStateClient();
        }
    }

    /** Runs the tool on the project. */
    public abstract int run(ProjectApi api) throws BradatoException;

    /**
     * Checks the options before connecting; by default a project name is required.
     */
    protected void validate() throws BradatoException {
        if (StringUtils.isBlank(getProjectName())) {
            throw new BradatoException(ConfigurationError.INVALID_COMMAND_LINE_PARAMETER, "projectName must be specified");
        }
    }

    /**
     * Handles a failure of {@link #run(ProjectApi)}: it is logged and the tool ends with status 1.
     */
    protected int handleException(ProjectApi api, BradatoException ex) throws BradatoException {
        log.error(ex);
        // Logs the failure and ends with status 1. Subclasses may override to rethrow or return
        // another status.
        return 1;
    }

    /** @return an event about this project, for the event store */
    protected SystemEvent createProjectSystemEvent(SystemEvent.Severity severity, String message) {
        // Project "shop" and message "deployed" give "shop: deployed".
        SystemEvent event = new SystemEvent(severity, "Configuration", String.format("%s: %s", getProjectName(), message));
        event.addMetadata("project", getProjectName());
        event.addMetadata("tool", getClass().getSimpleName());
        return event;
    }
}
