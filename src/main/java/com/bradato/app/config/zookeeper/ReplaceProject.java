/*
 * Replaces a deployed project by reusing the whole DeployProject flow. Its preLoad runs after the
 * local configuration has loaded. If the server holds dynamic changes and overwriteDynamicChanges
 * is unset, preLoad fails; otherwise it records a warning event and deletes the current
 * configuration before the upload. setDisableAutoRestart sets startProjectAfterDeployment to the
 * opposite value, and validate rejects both being true. handleException rethrows the
 * dynamic-changes error without DeployProject's cleanup, so the server configuration is left
 * untouched in that case.
 */
package com.bradato.app.config.zookeeper;

import com.bradato.sdk.BradatoException;
import com.bradato.sdk.client.EventStoreApi;
import com.bradato.sdk.error.ConfigurationError;
import com.bradato.sdk.event.SystemEvent;
import com.bradato.sdk.server.annotation.ConfigurationOption;
import com.bradato.service.ServiceFactory;

@ConfigurationOption(description="Updates a project's configuration from the local file system")
public class ReplaceProject extends DeployProject {
    
    private boolean overwriteDynamicChanges = false;
    private boolean disableAutoRestart = false;
    
    @Override
    public void preLoad(ProjectApi api) throws BradatoException {
        boolean hasDynamicChanges = api.isContainsDynamicChanges();
        if(hasDynamicChanges && !overwriteDynamicChanges) {
            if(api.isContainsDynamicChanges()) {
                throw new BradatoException(ConfigurationError.CONTAINS_DYNAMIC_CHANGES, "The ConfigurationServer has dynamic changes for this configuration.  Use --overwriteDynamicChanges to cause a full redeploy of this project and lose those changes.");
            }
        }else{
                    // A failure to get the event store or record the event is not caught. The
                    // replacement then stops before the configuration is deleted.
                    ServiceFactory.getService(EventStoreApi.class).addEvent(this.createProjectSystemEvent(SystemEvent.Severity.SYS_WARN, "Replacing project"));
                    log.info("Deleting %s", this.getProjectName());
    
                    // Deletion happens only once the local configuration has loaded, so an invalid
                    // local project never removes the deployed one.
                    api.deleteProjectConfiguration();
        }
    }
    
    @Override
    protected void validate() throws BradatoException {
        super.validate();
        // Through the setters the two can only conflict if setStartProjectAfterDeployment(true) is
        // called after setDisableAutoRestart(true).
        if(disableAutoRestart && isStartProjectAfterDeployment()) {
            throw new BradatoException(ConfigurationError.INVALID_COMMAND_LINE_PARAMETER, "disableAutoRestart and startProjectAfterDeployment cannot both be set");
        }
    }



    @Override
    protected int handleException(ProjectApi api, BradatoException ex) throws BradatoException {
        // Rethrowing skips DeployProject's cleanup, which would otherwise delete the configuration
        // that still holds the dynamic changes.
        if(ex.getErrorCode() == ConfigurationError.CONTAINS_DYNAMIC_CHANGES) {
            throw ex;
        }
        return super.handleException(api, ex);
    }



    @ConfigurationOption(switchValue="true", description="If true, replaces project if it has any dynamic changes on the configuration server.")
    public boolean isOverwriteDynamicChanges() {
        return overwriteDynamicChanges;
    }

    public void setOverwriteDynamicChanges(boolean force) {
        this.overwriteDynamicChanges = force;
    }
    
    @ConfigurationOption(switchValue="true", description="If true, nodes are not shutdown first and then restarted when project is replaced.  This is an EXPERT LEVEL option and " +
            "inappropriate use can lead to LOSS of index data and an invalid or non-working cluster!!")
    public boolean isDisableAutoRestart() {
        return disableAutoRestart;
    }

    public void setDisableAutoRestart(boolean disable) {
        this.disableAutoRestart = disable;
        // Keeps the two flags opposite, so enabling this option also turns off starting the
        // project after deployment.
        setStartProjectAfterDeployment(!disable);
    }
}
