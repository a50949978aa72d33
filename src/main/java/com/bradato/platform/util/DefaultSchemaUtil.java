package com.bradato.platform.util;

import com.bradato.admin.api.SchemaApi;
import com.bradato.app.config.Configuration;
import com.bradato.app.config.spring.RuntimeConfigurationAware;

/**
 * This helper class is useful for implementations needing to interact with their Index schemas.
 * This class is made available using Spring, and the provider need not construct an instance of
 * this class, as it is auto-injected.
 * 
 */
@Deprecated
public class DefaultSchemaUtil extends AbstractSchemaUtil implements RuntimeConfigurationAware, SchemaApi {

  /**
   * Backing instance of the index manager, which can push out index updates and provide access to
   * indexed field information.
   */
  private volatile SchemaRepository schemas = null;

  /**
   * Interface-driven method used to obtain the index manager, with access to indexed field
   * information.
   * <p/>
   * <b>NOTE:</b> kindly do not disclose the interface object.
   * 
   * @param value
   *          the instance through which lookups will occur.
   */
  public void setSchemaRepository(SchemaRepository value) {
    // Volatile so a repository set by a configuration update is seen by other threads.
    schemas = value;
  }

  /**
   * Allows the instance to get geared up with the settings when a configuration is applied or
   * first set up.
   * 
   * @param config
   *          the new configuration from which the instance should use.
   */
  @Override
  public void updateRuntimeConfiguration(Configuration config) {
    // The configuration object is used directly as the schema repository.
    setSchemaRepository(config);
  }

  /**
   * Simply returns the schema repository available to this instance, if one has been set.
   * 
   * @return
   *         <ul>
   *         <li>the available repository</li>
   *         <li><code>null</code>, if no repository is available.</li>
   *         </ul>
   */
  protected SchemaRepository getSchemaRepository() {
    return schemas;
  }

}
