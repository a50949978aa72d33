package com.bradato.app.config.feature.postprocessor;

import com.bradato.app.config.Configuration;
import com.bradato.app.config.Workflow;
import com.bradato.app.config.feature.ConfigurationModifier;
import com.bradato.app.config.feature.DependentModifier;
import com.bradato.app.config.feature.FeatureUtils;
import com.bradato.app.config.feature.NonModeledConfigurationModifier;
import com.bradato.app.config.global.Node;
import com.bradato.configuration.features.base.SystemFeature;
import com.bradato.sdk.BradatoException;

import java.util.List;

/**
 * Add the default workflow input URIs for any non-empty workflow other than the admin workflow.
 */
public class AddDefaultEndpoints extends NonModeledConfigurationModifier implements DependentModifier {
  @Override
  public void modify(Configuration cfg, Node currentNode) throws BradatoException {
    for (Workflow wf : cfg.getWorkflows()) {
      // The name match is exact and case-sensitive, so a workflow named Admin still gets an
      // endpoint.
      if (wf.getReferences().size() == 0 || wf.getName().equals("admin")) {
        continue;
      }
      processNormalWorkflow(cfg, wf);
    }
  }

  public void processNormalWorkflow(Configuration cfg, Workflow wf) {
    wf.addInputUri("node://" + wf.getName());
  }

  @Override
  public List<Class<? extends ConfigurationModifier<?>>> getDependencies() {
    return FeatureUtils.getDependencyList(ProcessWorkflows.class);
  }

  @Override
  public void setRealizedDependencies(SystemFeature model, List realizedDeps) {}
}
