/*
 * Adapts platform lifecycle calls to an SDK stage by checking which optional lifecycle interfaces
 * the stage implements and calling only those. Each wrapper builds one helper for its stage in
 * setStage, then forwards its startup, start, stop and all-started callbacks to it. During start,
 * the helper gives the stage its feedback handler and names before calling the stage's own start
 * method.
 */
package com.bradato.app.config.feature.serversdk;

import com.bradato.platform.PlatformComponent;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.server.component.Stage;
import com.bradato.sdk.server.component.configuration.ComponentNameAware;
import com.bradato.sdk.server.component.configuration.QualifiedComponentNameAware;
import com.bradato.sdk.server.component.ingest.ProvidesProcessingFeedback;
import com.bradato.sdk.server.component.lifecycle.AfterAllLocalInstancesStarted;
import com.bradato.sdk.server.component.lifecycle.AfterLocalNodeStartup;
import com.bradato.sdk.server.component.lifecycle.Startable;
import com.bradato.sdk.server.component.lifecycle.Stoppable;

// Forwards platform lifecycle calls to the lifecycle interfaces the wrapped stage implements.
class LifecycleHelper {

    private final Stage stage;
    /**
     * Set in startComponent only when the stage provides processing feedback; otherwise it stays
     * null.
     */
    private ProcessingFeedbackWrapper feedback = null;

    public LifecycleHelper(Stage stage) {
      this.stage = stage;
    }


    public void afterLocalNodeStartup() throws BradatoException {
        if (stage instanceof AfterLocalNodeStartup) {
          ((AfterLocalNodeStartup) stage).afterLocalNodeStartup();
        }
    }


    public void startComponent(PlatformComponent wrapper) throws BradatoException {
        if (stage instanceof ProvidesProcessingFeedback) {
          // The handler tags documents under the wrapper's qualified name, using the wrapper's
          // tagger, which may be null.
          feedback = new ProcessingFeedbackWrapper(wrapper.getQualifiedComponentName(), wrapper.getProcessingFeedbackDocumentTagger());
          ((ProvidesProcessingFeedback) stage).setProcessingFeedbackHandler(feedback);
        }

        // Names are set before the start call below, so the stage can already read them when it
        // starts.
        if (stage instanceof ComponentNameAware) {
          ((ComponentNameAware) stage).setComponentName(wrapper.getComponentName());
        }

        if (stage instanceof QualifiedComponentNameAware) {
          ((QualifiedComponentNameAware) stage).setQualifiedComponentName(wrapper.getQualifiedComponentName());
        }

        // Start runs last, after the feedback handler and both names have been set.
        if (stage instanceof Startable) {
          ((Startable) stage).startComponent();
        }
    }



    /**
     * Stages that do not implement Stoppable get no call.
     */
    public void stopComponent() throws BradatoException {
        if (stage instanceof Stoppable) {
           ((Stoppable) stage).stopComponent();
        }
    }


    public void allStarted() throws BradatoException {
        if (stage instanceof AfterAllLocalInstancesStarted) {
          ((AfterAllLocalInstancesStarted)stage).afterAllLocalInstancesStarted();
        }
    }

}
