package com.bradato.app.config.feature;

import com.bradato.app.config.Component;
import com.bradato.app.config.Configuration;
import com.bradato.app.config.global.Node;
import com.bradato.app.config.global.NodeSet;
import com.bradato.app.config.global.ServiceLocation;
import com.bradato.bus.PsbProperties;
import com.bradato.configuration.features.core.Query;
import com.bradato.platform.service.QueryReceiverService;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.error.ConfigurationError;
import com.bradato.sdk.property.LongProperty;
import com.bradato.sdk.server.component.Stage;

/**
 * The back-end query receiver service.
 */
public class QueryFeature implements ConfigurationModifier<Query> {

  @Override
  public void modify(Query model, Configuration cfg, Node currentNode) throws BradatoException {

    // The configuration's default instance count is passed as the fallback for the model's own
    // value.
    int numInstances = PsbProperties.processValue(model.getNumInstances(), cfg.getDefaultNumQueryInstances());
    NodeSet ns = cfg.getTopology().getNodeSet(PsbProperties.processValue(model.getNodeset(), "*"));
    // An unknown node set name stops the configuration with NODESET_DOES_NOT_EXIST instead of
    // leaving the service without a location.
    if (ns == null) {
      throw new BradatoException(ConfigurationError.NODESET_DOES_NOT_EXIST, "Nodeset %s does not exist.", model.getNodeset());
    }

    Component comp = cfg.addService("queryReceiver", (Class<? extends Stage>) (Class) QueryReceiverService.class);
    comp.setNumInstances(numInstances);
    // The threshold falls back to -1 through processValue, and the component receives it as a long
    // property.
    comp.addProperty(new LongProperty("longQueryThreshold", PsbProperties.processValue(model.getLongQueryThreshold(), -1L)));
    comp.addInputUri("node://queryReceiver");
    comp.addInputUri("node://query");
    comp.addInputUri("node://query");
    cfg.getTopology().addServiceLocation(new ServiceLocation(comp.getName(), ns));

  }

  @Override
  public boolean isSingleton() {
    return true;
  }

}
