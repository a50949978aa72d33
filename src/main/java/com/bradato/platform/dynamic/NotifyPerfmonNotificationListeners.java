/*
 * Command that tells every perfmon notification listener bean visible from the runtime application
 * context that performance monitoring is available.
 */
package com.bradato.platform.dynamic;

import com.bradato.app.config.Configuration;
import com.bradato.app.config.spring.PsbApplicationContext;
import com.bradato.perfmon.client.api.PerfmonNotificationListener;
import com.bradato.sdk.BradatoException;

import java.util.Map;

import org.springframework.beans.factory.BeanFactoryUtils;

/**
 * The Class NotifyPerfmonNotificationListeners.
 */
public class NotifyPerfmonNotificationListeners implements ConfigurationCommand {

  /*
   * (non-Javadoc)
   * 
   * @see com.bradato.platform.dynamic.ConfigurationCommand#invert()
   */
  @Override
  public ConfigurationCommand invert() throws BradatoException {
    // The notification cannot be taken back, so rollback runs a no-op.
    return new NoOpCommand();
  }

  @Override
  public void execute(Configuration sourceCfg, Configuration runtimeCfg) throws BradatoException {
    PsbApplicationContext ctx = runtimeCfg.getApplicationContext();
    @SuppressWarnings("unchecked")
    Map<String, PerfmonNotificationListener> pnls = BeanFactoryUtils.beansOfTypeIncludingAncestors(ctx.getBeanFactory(), PerfmonNotificationListener.class);
    for (Map.Entry<String, PerfmonNotificationListener> pnl : pnls.entrySet()) {
      // Listeners are notified one by one in map order; a runtime exception from one stops the
      // rest and propagates out of execute.
      pnl.getValue().perfmonAvailable();
    }
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.bradato.platform.dynamic.ConfigurationCommand#encodeLocalUris()
   */
  @Override
  public void encodeLocalUris() {
  }
  
  @Override
  public void localize() {
  }

}
