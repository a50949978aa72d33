package com.bradato.sdk.schema;

import com.bradato.sdk.esb.AbstractPlatformMessage;

/**
 * Asks the query receiver for the named schema; it answers with a {@link SchemaResponse}.
 */
public class SchemaRequest extends AbstractPlatformMessage {

  private static final long serialVersionUID = 1L;

  private String schemaName;

  public SchemaRequest() {
  }

  /**
   * A null or unknown name makes the answer carry a null schema.
   */
  public SchemaRequest(String schemaName) {
    this.schemaName = schemaName;
  }

  public String getSchemaName() {
    return schemaName;
  }

  public void setSchemaName(String schemaName) {
    this.schemaName = schemaName;
  }

  @Override
  public String toMessageString() {
    // A null name prints as "null".
    return super.toMessageString() + ": " + schemaName;
  }
}
