package com.bradato.app;

import com.bradato.admin.api.model.config.ConfigurationManager;
import com.bradato.admin.api.model.config.LocalFileSystemConfigurationManager;
import com.bradato.app.config.Configuration;
import com.bradato.app.config.global.Node;
import com.bradato.bus.Resources;
import com.bradato.platform.store.ZooKeeperStoreUtils;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.admin.Shutdown;
import com.bradato.sdk.admin.ShutdownImmediately;
import com.bradato.sdk.error.ConfigurationError;
import com.bradato.sdk.esb.DefaultEndpoints;
import com.bradato.sdk.esb.PlatformMessage;
import com.bradato.service.AieServiceInfo;
import com.bradato.service.Platform;
import com.bradato.util.BradatoLogger;
import com.bradato.util.MessageUtils;

import java.net.URI;
import java.util.List;

import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionGroup;
import org.apache.commons.cli.Options;
import org.apache.curator.x.discovery.ServiceInstance;

/**
 * An implementation of BradatoControlApi that directly manipulates local components.
 */
public class LocalBradatoControlApi implements BradatoControlApi {

  /**
   * Shutdown or shutdownImmediately (depending on the boolean).
   * 
   * @param cfg The configuration of the entire system.
   * @param node The node to shut down.
   * @param stopImmediately If you want to stop without any waiting.
   * @param log The logger.
   * @throws BradatoException If the shutdown message cannot be sent.
   */
  public static void shutdown(Configuration cfg, Node node, boolean stopImmediately, BradatoLogger log) throws BradatoException {

    String protocol = "http";
    if (cfg.getSecurityInfo().isUseSSL()) {
      protocol = "https";
    }
    // The admin endpoint is the node's base port plus the admin offset, on localhost only.
    int port = node.getBasePort() + DefaultEndpoints.Ports.ADMIN_PORT_OFFSET.getOffset();
    String uri = String.format("%s://localhost:%d/admin", protocol, port);
    PlatformMessage msg = null;
    if (stopImmediately) {
      // Both messages carry the same argument of 1000; only the message type decides how the stop
      // happens.
      msg = new ShutdownImmediately(1000);
    } else {
      msg = new Shutdown(1000);
    }

    log.info("Executing shutdown against %s", uri);
    MessageUtils.send(msg, uri);
  }

  private String[] args = null;

  @Override
  public ConfigurationManager createConfigurationManager(boolean starting) throws BradatoException {

    LocalFileSystemConfigurationManager tmp = new LocalFileSystemConfigurationManager();
    URI[] uris = Resources.getConfigResourceUris(args);
    for (int i = 0; i < uris.length; i++) {
      // Resolved URIs line up by index with args, so a null at i names args[i] as the missing
      // file.
      if (uris[i] == null) {
        throw new BradatoException(ConfigurationError.FILE_ACCESS_FAILED, "Failed to find configuration file: %s", args[i]);
      }
    }
    // This process is no node yet, so it serves the project's stores itself while the files load
    // (their connectors go to the connector definition store), as the project tools do; the
    // project is the one LocalFileSystemConfigurationManager names its configuration after.
    Platform.instance.setProjectName("default");
    List<ServiceInstance<AieServiceInfo>> stores = ZooKeeperStoreUtils.registerStores();
    try {
      tmp.load(uris);
    } finally {
      ZooKeeperStoreUtils.unregisterStores(stores);
    }

    return tmp;
  }

  @Override
  public void addArguments(Options options) {
    // A group holding one option only puts it in the help output; it excludes nothing.
    OptionGroup localOpts = new OptionGroup();
    localOpts.addOption(new Option("port", true, "baseport to use, overrides any/all config files"));
    options.addOptionGroup(localOpts);
  }

  void setArgs(String[] arguments) {
    this.args = arguments;
  }

  @Override
  public int getLocalBasePort() {
    // Reads shared Platform state, so it reflects any host or port set earlier.
    return Platform.instance.baseport();
  }

}
