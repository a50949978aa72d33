/*
 * Removes a named component from a named workflow, resolving both names through PsbProperties
 * first. A missing workflow or component raises a BradatoException. errorIfMissing, which defaults
 * to true, decides whether that error propagates or is only logged as a warning.
 */
package com.bradato.app.config.feature;

import com.bradato.app.config.Configuration;
import com.bradato.app.config.ConfigurationReference;
import com.bradato.app.config.Workflow;
import com.bradato.app.config.global.Node;
import com.bradato.bus.PsbProperties;
import com.bradato.configuration.features.core.RemoveComponent;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.error.ConfigurationError;
import com.bradato.util.BradatoLogger;

/**
 * Allows removing components from predefined workflows 
 */
public class RemoveDefinedComponent implements ConfigurationModifier<RemoveComponent> {

  private static BradatoLogger log = BradatoLogger.getLogger(RemoveDefinedComponent.class);

  @Override
  public void modify(RemoveComponent model, Configuration cfg, Node currentNode) throws BradatoException {

    // The catch covers every BradatoException raised in this block, including any from the
    // workflow lookup or the removal, not only the two thrown here.
    try {
      Workflow wf = cfg.getWorkflow(PsbProperties.processValue(model.getWorkflow()));

      if (wf == null) {
        throw new BradatoException(ConfigurationError.WORKFLOW_DOES_NOT_EXIST, 
            "Workflow %s does not exist, component %s cannot be removed", model.getWorkflow(), model.getComponent());
      }

      ConfigurationReference ref = wf.remove(PsbProperties.processValue(model.getComponent()));
      if (ref == null) {
        throw new BradatoException(ConfigurationError.COMPONENT_DOES_NOT_EXIST, 
            "Component %s does not exist in workflow %s, it cannot be removed", model.getComponent(), model.getWorkflow());
      }
      log.debug("Removed component %s from workflow %s", model.getComponent(), model.getWorkflow());
    } catch (BradatoException ae) {
      // With errorIfMissing set to false, a removal that finds nothing only logs a warning and the
      // configuration continues.
      if (PsbProperties.processValue(model.getErrorIfMissing(), true)) {
        throw ae;
      } else {
        log.warn(ae);
      }
    }
  }

  @Override
  public boolean isSingleton() {
    return false;
  }

}
