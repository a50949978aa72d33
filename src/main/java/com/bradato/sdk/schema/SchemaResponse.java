package com.bradato.sdk.schema;

import com.bradato.sdk.esb.AbstractPlatformMessage;

/**
 * The answer to a {@link SchemaRequest}: the schema, or null when there is none of that name.
 */
public class SchemaResponse extends AbstractPlatformMessage {

  private static final long serialVersionUID = 1L;

  private Schema schema;

  public SchemaResponse() {
  }

  public SchemaResponse(Schema schema) {
    // Null means no schema of the requested name exists.
    this.schema = schema;
  }

  public Schema getSchema() {
    return schema;
  }

  public void setSchema(Schema schema) {
    this.schema = schema;
  }

  @Override
  public String toMessageString() {
    // The schema prints as "Schema[name]", or "null" when there is none.
    return super.toMessageString() + ": " + schema;
  }
}
