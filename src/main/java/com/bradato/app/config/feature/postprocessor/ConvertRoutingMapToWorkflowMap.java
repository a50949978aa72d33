/*
 * Builds a WorkflowQueueMap for each palette component that has a routingMap property and whose
 * implementing class is a RoutingComponent, and adds it back as a workflowMap property. Each map
 * entry points to a single-target queue. An optional routingMapElse value becomes the map's
 * default queue.
 */
package com.bradato.app.config.feature.postprocessor;

import com.bradato.app.config.Component;
import com.bradato.app.config.Configuration;
import com.bradato.app.config.RoutingComponent;
import com.bradato.app.config.feature.NonModeledConfigurationModifier;
import com.bradato.app.config.global.Node;
import com.bradato.platform.transformer.WorkflowQueueMap;
import com.bradato.platform.util.ReflectionUtils;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.esb.WorkflowQueue;
import com.bradato.sdk.property.MapProperty;
import com.bradato.sdk.property.StringProperty;
import com.bradato.sdk.property.WorkflowMapProperty;

import java.util.Map;

/**
 * Gives components implementing the RoutingComponent interface a {@link WorkflowMapProperty} built from their
 * {@link MapProperty} of routing targets.
 */
public class ConvertRoutingMapToWorkflowMap extends NonModeledConfigurationModifier {

  @Override
  public void modify(Configuration cfg, Node currentNode) throws BradatoException {
    for (Component comp : cfg.getComponentPalette()) {
      if (comp.getProperties() == null || !comp.getProperties().containsKey("routingMap")) {
        continue;
      }

      // Components without routingMap are skipped before this, so classes are only loaded for
      // candidate routers.
      Class<?> stageClass = ReflectionUtils.forName(comp.getImplementingClassName(), Object.class);
      if (!RoutingComponent.class.isAssignableFrom(stageClass)) {
        continue;
      }

      WorkflowQueueMap output = new WorkflowQueueMap();
      // The property is cast to MapProperty, and each value's string form becomes the queue
      // target; e.g. key gold mapped to gold-wf yields gold -> queue [gold-wf].
      Map<String, StringProperty> routingMap = ((MapProperty) comp.getProperties().get("routingMap")).getValue();
      for (Map.Entry<String, StringProperty> entry : routingMap.entrySet()) {
        output.put(entry.getKey(), makeQueue(entry.getValue().getStringValue()));
      }

      if (comp.getProperties().containsKey("routingMapElse")) {
        output.setDefaultWorkflowQueue(makeQueue(comp.getProperty("routingMapElse")));

        // Does this need to be removed ?  It messes up the order perhaps?
        comp.getProperties().get("routingMapElse");
      }

      WorkflowMapProperty prop = new WorkflowMapProperty("workflowMap", output);
      comp.addProperty(prop);
    }
  }

  /**
   * Each queue holds exactly one target and is marked to route immediately.
   */
  private static WorkflowQueue makeQueue(String s) {
    WorkflowQueue wfq = new WorkflowQueue(new String[] { s });
    wfq.setRouteImmediately(true);
    return wfq;
  }
}
