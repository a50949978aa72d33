package com.bradato.platform.util;

import com.bradato.sdk.server.util.SchemaUtil;

/**
 * Base of the schema helpers given to server SDK stages; subclasses say where the schemas come
 * from.
 */
public abstract class AbstractSchemaUtil implements SchemaUtil {

  /**
   * @return the repository the schemas are read from, or null if none is available yet
   */
  protected abstract SchemaRepository getSchemaRepository();
}
