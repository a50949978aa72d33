/*
 * Wires query logging into a configuration through three pieces: a queryLogService on the "*" node
 * set, a queryLogger property that points at that service on every query receiver component in the
 * palette, and a queryLog response-transformer template that gets the same property. modify
 * handles the service and the receivers before handing over to the superclass. createComponent
 * builds or reuses the transformer template and returns its reference. getDependencies names
 * QueryFeature, whose receiver components the palette loop looks for.
 */
package com.bradato.app.config.feature;

import com.bradato.admin.api.model.config.BeanCreatorUtils;
import com.bradato.admin.api.model.config.StageType;
import com.bradato.app.config.Component;
import com.bradato.app.config.Configuration;
import com.bradato.app.config.ConfigurationReference;
import com.bradato.app.config.Workflow;
import com.bradato.app.config.global.Node;
import com.bradato.app.config.global.NodeSet;
import com.bradato.app.config.global.ServiceLocation;
import com.bradato.configuration.features.core.QueryLogging;
import com.bradato.platform.service.QueryLogService;
import com.bradato.platform.service.QueryReceiverService;
import com.bradato.platform.transformer.response.QueryLog;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.error.ConfigurationError;
import com.bradato.sdk.property.ContainerProperty;
import com.bradato.sdk.server.component.Stage;

import java.util.List;

/**
 * Sets up query logging: a query log service, a reference to it from the query receivers,
 * and a "queryLog" response transformer component.
 */
public class QueryLoggingFeature extends AbstractWorkflowModifyingFeature<QueryLogging> implements DependentModifier<QueryLogging> {

  private static final String queryLogServiceName = "queryLogService";
  private static final String QUERY_LOG_SERVICE_NODESET = "*";
  private static final String queryLogComponentName = "queryLog";

  @Override
  public void modify(QueryLogging model, Configuration cfg, Node currentNode) throws BradatoException {
    // verify the service location on the log service
    ServiceLocation sl = cfg.getTopology().getServiceLocation(queryLogServiceName);
    // Because isSingleton returns false, a second QueryLogging model finds the location the first
    // one added; that location uses "*" and passes, while a location on any other node set is
    // rejected.
    if (sl != null) {
      NodeSet ns = sl.getNodeSet();
      if (!ns.getName().equals(QUERY_LOG_SERVICE_NODESET)) {
        throw new BradatoException(ConfigurationError.INCOMPATIBLE_CONFIGURATION,
                                   "Nodeset for %s=%s does not match configured value %s",
                                   queryLogServiceName, ns.getName(), QUERY_LOG_SERVICE_NODESET);
      }
    }
    // create the query log service
    cfg.addService(queryLogServiceName, (Class<? extends Stage>) (Class) QueryLogService.class);
    // add the service location
    NodeSet ns = cfg.getTopology().getNodeSet(QUERY_LOG_SERVICE_NODESET);
    cfg.getTopology().addServiceLocation(new ServiceLocation(queryLogServiceName, ns));

    // add the reference to the service
    for (Component comp: cfg.getComponentPalette()) {
      // Components are matched by implementing class name, so every QueryReceiverService component
      // gets the property whatever its own name is.
      if (QueryReceiverService.class.getName().equals(comp.getImplementingClassName())) {
        addProperty(cfg, comp);
      }
    }
    super.modify(model, cfg, currentNode);
  }

  @Override
  public ConfigurationReference createComponent(QueryLogging model, Configuration cfg, Workflow dest) throws BradatoException {
    // An existing queryLog template is reused, so repeated runs never add a second template.
    Component comp = cfg.getTemplate(queryLogComponentName);
    if (comp == null) {
      comp = cfg.addTemplate(queryLogComponentName, QueryLog.class);
    }
    addProperty(cfg, comp);
    return new ConfigurationReference(queryLogComponentName, StageType.RESPONSE_TRANSFORMER);
  }

  /**
   * Resolves the admin-workflow bean name of the queryLogService entry and stores it as the
   * queryLogger container property. The hasProperty check leaves unchanged any component that
   * already has that property, whether it came from an earlier model or from elsewhere.
   */
  private void addProperty(Configuration cfg, Component comp) {
    ConfigurationReference ref = cfg.getAdminWorkflow().get(queryLogServiceName);
    String beanName = BeanCreatorUtils.beanName(cfg.getAdminWorkflow(), ref);
    if (!comp.hasProperty("queryLogger")) {
      comp.addProperty(new ContainerProperty("queryLogger", beanName));
    }
  }

  @Override
  public boolean isSingleton() {
    return false;
  }

  @Override
  public List<Class<? extends ConfigurationModifier<?>>> getDependencies() {
    return FeatureUtils.getDependencyList(QueryFeature.class);
  }

  @Override
  public void setRealizedDependencies(QueryLogging model, List<ConfigurationModifier<?>> realizedDeps) {
  }
}
