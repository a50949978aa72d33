package com.bradato.platform.util;

import com.bradato.sdk.schema.Schema;

/**
 * Looks up the schemas of a configuration by name.
 */
public interface SchemaRepository {

  /** @return the named schema, or null if there is none */
  Schema getSchema(String name);

  /** @return the schema used where none is named */
  Schema getDefaultSchema();
}
