package com.bradato.platform.dynamic;

import com.bradato.admin.beans.ConfigurationApiBean;
import com.bradato.app.config.Configuration;
import com.bradato.global.GlobalStateClient;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.error.PlatformError;

import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;

/**
 * A command that precedes any dynamic config change.  This command sets a flag in the global state
 * to indicate that a dynamic config change is in progress.
 */
public class DynamicChangeCommencingCommand implements ConfigurationCommand {

  @Override
  public ConfigurationCommand invert() throws BradatoException {
    // The inverse is the command that marks rollback as complete.
    return new RollbackCompleteCommand();
  }

  @Override
  public void execute(Configuration sourceCfg, Configuration runtimeCfg) throws BradatoException {
    ConfigurationApiBean api = runtimeCfg.getApplicationContext().getBean(ConfigurationApiBean.class);
    GlobalStateClient gsc =  api.getConfigurationManager().getGlobalStateClient();
    // Without a global state client nothing is recorded and the command does nothing.
    if (gsc != null) {
      try {
        // A persistent flag, so it outlives the session of the node that created it.
        gsc.create("dynamicChangeInProgress", null, CreateMode.PERSISTENT);
      } catch (Exception e) {
        // An existing flag is fine, so running this more than once gives the same result.
        if (e instanceof KeeperException.NodeExistsException) {
          // swallow this; it's okay if it's already there
        } else {
          throw new BradatoException(PlatformError.UNHANDLED_EXCEPTION, e, "Unhandled exception while trying to create DYNAMIC_CHANGE_IN_PROGRESS status path");
        }
      }
    }
  }

  @Override
  public void encodeLocalUris() {
  }

  @Override
  public void localize() {
  }

}
