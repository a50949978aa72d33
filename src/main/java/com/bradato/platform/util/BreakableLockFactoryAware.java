package com.bradato.platform.util;

import com.bradato.admin.api.model.config.ConfigurationManager;

/**
 * Beans that create breakable locks are given the configuration manager that makes them.
 */
public interface BreakableLockFactoryAware {

  /**
   * The configuration manager is the factory that makes the breakable locks.
   */
  void setBreakableLockFactory(ConfigurationManager factory);
}
