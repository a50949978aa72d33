/*
 * Deletes a project that is deployed on the configuration server. run first requires the project
 * to exist, and refuses when the server holds dynamic changes unless ignoreDynamicChanges is set.
 * It then records a warning event and deletes the project configuration. With deleteAll set, it
 * also deletes the rest of the project state. The boolean options are exposed through annotated
 * getter and setter pairs.
 */
package com.bradato.app.config.zookeeper;

import com.bradato.sdk.BradatoException;
import com.bradato.sdk.client.EventStoreApi;
import com.bradato.sdk.error.PlatformError;
import com.bradato.sdk.event.SystemEvent;
import com.bradato.sdk.server.annotation.ConfigurationOption;
import com.bradato.service.ServiceFactory;

@ConfigurationOption(description="Deletes a deployed project from the ConfigurationServer")
public class DeleteProject extends AbstractProjectTool {
    
    private boolean stopIfRunning = false;
    private boolean ignoreDynamicChanges = false;
    private boolean deleteAll = false;
    
    public DeleteProject() {
    }

    /**
     * Steps run in a fixed order: existence check, dynamic-change check, event, configuration
     * delete, then the optional full delete. Either check throws before anything on the server is
     * touched. The method returns 0 when every step succeeds.
     */
    public int run(ProjectApi api) throws BradatoException {
        if(!api.exists()) {
            throw new BradatoException(PlatformError.FAILED_WRITE_TO_CONFIG_SERVER, "Project %s does not exist", getProjectName());
        }
        
        if(api.isContainsDynamicChanges() && !ignoreDynamicChanges) {
            throw new BradatoException(PlatformError.FAILED_TO_STOP, "Project %s has dynamic changes.  Use the force option to delete any way.", getProjectName());
        }
   
        // Left null only if the service lookup itself throws. If the lookup succeeds but addEvent
        // throws, the reference is kept and the second event is still attempted.
        EventStoreApi eventRepository = null;
        try{
            eventRepository = ServiceFactory.getService(EventStoreApi.class);
            eventRepository.addEvent(createProjectSystemEvent(SystemEvent.Severity.SYS_WARN, "Deleting project configuration"));
        }catch (BradatoException ex){
            // Failing to record the event is only logged and does not stop the deletion.
            log.error(ex.getErrorCode(), "Cannot record project deletion event");
        }
        log.info("Deleting project configuration %s", getProjectName());
        // Configuration is always deleted. With deleteAll false, this is the only thing removed.
        api.deleteProjectConfiguration();
        if (deleteAll) {
         // Skips the second event when no event store could be obtained above.
         if (null != eventRepository) {
          eventRepository.addEvent(createProjectSystemEvent(SystemEvent.Severity.SYS_WARN, "Deleting project state"));   
         }
         log.info("Deleting all project state %s", getProjectName());
         api.deleteProject();
        }
        log.info("Deleted project %s", getProjectName());
        return 0;
    }
    
    @ConfigurationOption(switchValue="true", description="If set, will cause this project to be stopped on all AIE instances if it is currently running.")
    public boolean isStopIfRunning() {
        return stopIfRunning;
    }

    public void setStopIfRunning(boolean stopIfRunning) {
        this.stopIfRunning = stopIfRunning;
    }

    @ConfigurationOption(switchValue="true", description="If set, will ignore any dynamic changes on the server.  If unset dynamic changes on the server " +
        "will cause this command to fail.")
    public boolean isIgnoreDynamicChanges() {
        return ignoreDynamicChanges;
    }

    public void setIgnoreDynamicChanges(boolean ignoreDynamicChanges) {
        this.ignoreDynamicChanges = ignoreDynamicChanges;
    }

    /**
     * Per its description, this switch widens the deletion from configuration files to variables
     * and other project state.
     */
    @ConfigurationOption(switchValue="true", description="If set, will delete all configuration files, variables and other project state, otherwise only configuration files will be deleted.")
     public boolean isDeleteAll() {
      return deleteAll;
     }

     public void setDeleteAll(boolean deleteProjectData) {
      this.deleteAll = deleteProjectData;
     }
}
