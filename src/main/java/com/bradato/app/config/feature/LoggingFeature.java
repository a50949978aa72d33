package com.bradato.app.config.feature;

import com.bradato.app.config.Component;
import com.bradato.app.config.Configuration;
import com.bradato.app.config.global.Node;
import com.bradato.app.config.global.ServiceLocation;
import com.bradato.app.config.modules.MenuEntry;
import com.bradato.app.config.modules.Modules;
import com.bradato.configuration.features.core.Logging;
import com.bradato.platform.service.Log4jService;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.server.component.Stage;

/**
 * The log4j service used to manage, configure, and view log
 * files.
 */
public class LoggingFeature implements ConfigurationModifier<Logging> {

  @Override
  public void modify(Logging model, Configuration cfg, Node currentNode) throws BradatoException {
    Component comp = cfg.addService("log4j", (Class<? extends Stage>) (Class) Log4jService.class);
    comp.addInputUri("node://log4j");
    // every node gets this service
    cfg.getTopology().addServiceLocation(new ServiceLocation(comp.getName(), cfg.getTopology().getNodeSet("*")));

    // add menu entries
    MenuEntry logging = Modules.getAdminMenu().getOrCreateEntry("logging");
    logging.addChild(new MenuEntry("logging-level-setting", "Logging Level Settings", "/admin/loggingsetting"));
    logging.addChild(new MenuEntry("log-viewer", "Log Viewer", "/admin/logging"));
  }

  /**
   * Returns true, marking this modifier as a singleton, unlike the per-model features such as
   * query logging or auto-warming, which return false.
   */
  @Override
  public boolean isSingleton() {
    return true;
  }

}
