/*
 * A leaf with no parameters that reports INTEGER and is written as PARTITIONID(). Unlike NumDocs
 * and ScoreExplain, it takes an optional alias, which the no-argument constructor leaves null.
 */
package com.bradato.sdk.search.fields;

import com.bradato.sdk.schema.Schema;
import com.bradato.sdk.schema.SchemaField;

/**
 * The number of the index partition that holds the document. Written PARTITIONID().
 */
public class PartitionId extends LeafFieldExpression {

  private static final long serialVersionUID = 1L;

  public PartitionId() {
    this(null);
  }

  public PartitionId(String alias) {
    super(alias);
  }

  /**
   * Varies with the partition that holds each document.
   */
  @Override
  public boolean isConstant() {
    return false;
  }

  @Override
  public SchemaField.Type getType(Schema schema) {
    return SchemaField.Type.INTEGER;
  }

  @Override
  protected void toString(StringBuilder buffer, StringMode mode) {
    buffer.append("PARTITIONID()");
  }
}
