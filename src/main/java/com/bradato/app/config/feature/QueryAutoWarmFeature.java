/*
 * Builds one query auto-warm service per Autowarm model and places it on the "*" node set. The
 * service is given the index, the query compile workflow, the query file and the optional warming
 * flags. modifyFeatures rejects a model whose index names no Index feature among the system
 * features, and getDependencies ties this feature to IndexFeature. The service component and its
 * location both take their name from getServiceName, so they refer to the same service.
 */
package com.bradato.app.config.feature;

import com.bradato.app.config.Component;
import com.bradato.app.config.Configuration;
import com.bradato.app.config.global.Node;
import com.bradato.app.config.global.NodeSet;
import com.bradato.app.config.global.ServiceLocation;
import com.bradato.configuration.features.base.SystemFeature;
import com.bradato.configuration.features.core.Autowarm;
import com.bradato.configuration.features.core.Index;
import com.bradato.platform.engine.config.IndexFeature;
import com.bradato.platform.service.QueryAutoWarmService;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.error.ConfigurationError;
import com.bradato.sdk.server.component.Stage;
import com.bradato.util.BradatoLogger;

import java.util.List;

/**
 * This feature creates a service that warms an index with the queries from the configured
 * query file.
 */
@FeatureManagedComponents(QueryAutoWarmService.class)
public class QueryAutoWarmFeature implements ConfigurationModifier<Autowarm>, FeatureModifier<Autowarm>, DependentModifier<Autowarm> {

  private final BradatoLogger log = BradatoLogger.getLogger(QueryAutoWarmFeature.class);

  @Override
  public void modify(Autowarm model, Configuration cfg, Node currentNode) throws BradatoException {
    NodeSet ns = cfg.getTopology().getNodeSet("*");
    log.info("Setting up auto warming services on %s", ns);
    // The name depends on the index, e.g. index products gives autowarm-products-service, so
    // warming two different indexes yields two services; isSingleton returns false to allow that.
    Component comp = cfg.addService(getServiceName(model), (Class<? extends Stage>) (Class) QueryAutoWarmService.class);
    comp.setProperty("index", model.getIndex());
    comp.setProperty("queryCompileWorkflow", model.getQueryCompileWorkflow());
    comp.setProperty("queryFile", model.getQueryFile());
    // When no warming element is set, none of the warm flags is written and the component has no
    // such properties.
    if (model.isSetWarming()) {
      boolean warmWriters = model.getWarming().isWriters();
      // Writers are warmed according to their own flag; the masters flag does not gate them.
      comp.setProperty("warmWriters", Boolean.toString(warmWriters));
      comp.setProperty("warmObservers", Boolean.toString(model.getWarming().isObservers()));
      comp.setProperty("warmShares", Boolean.toString(model.getWarming().isShares()));
    }

    cfg.getTopology().addServiceLocation(new ServiceLocation(getServiceName(model), ns));
  }

  protected NodeSet getNodeSet(Configuration cfg, String nodeSet) throws BradatoException {
    return cfg.getTopology().getNodeSet(nodeSet);
  }

  @Override
  public boolean isSingleton() {
    return false;
  }

  @Override
  public void setRealizedDependencies(Autowarm model, List<ConfigurationModifier<?>> realizedDeps) {

  }

  @Override
  public void modifyFeatures(Autowarm model, List<SystemFeature> features, Configuration cfg) throws BradatoException {
    // The first matching Index ends the check; names are compared with equals, so a difference in
    // letter case counts as no match.
    for (SystemFeature f: features) {
      if ((Object) f instanceof Index && f.getName().equals(model.getIndex())) {
        return;
      }
    }
    // Reached only when no Index feature carries the model's index name, e.g. an Autowarm for
    // orders when the only indexes are products and users.
    throw new BradatoException(ConfigurationError.INCOMPATIBLE_CONFIGURATION, "Index %s not found", model.getIndex());
  }

  @Override
  public List<Class<? extends ConfigurationModifier<?>>> getDependencies() {
    return FeatureUtils.getDependencyList(IndexFeature.class);
  }

  public String getServiceName(Autowarm model) {
    return "autowarm-" + model.getIndex() + "-service";
  }

}
