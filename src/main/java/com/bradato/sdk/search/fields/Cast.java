package com.bradato.sdk.search.fields;

import com.bradato.sdk.schema.Schema;
import com.bradato.sdk.schema.SchemaField;
import com.bradato.sdk.util.TimeResolution;

/**
 * Converts the values of an expression to another type; a DATE has a resolution, a DECIMAL a
 * scale. Written CAST(expr; TYPE), CAST(expr; DATE, RESOLUTION) or CAST(expr; DECIMAL, scale).
 */
public class Cast extends UnaryFieldExpression {

  private static final long serialVersionUID = 1L;

  private final SchemaField.Type type;
  private final TimeResolution dateResolution;
  private final int scale;

  public Cast(FieldExpression expression, SchemaField.Type type) {
    // A cast to any type carries MILLISECONDS and scale 0 unless given.
    this(expression, type, TimeResolution.MILLISECONDS, 0);
  }

  public Cast(FieldExpression expression, SchemaField.Type type, TimeResolution dateResolution) {
    this(expression, type, dateResolution, 0);
  }

  public Cast(FieldExpression expression, SchemaField.Type type, int scale) {
    this(expression, type, TimeResolution.MILLISECONDS, scale);
  }

  private Cast(FieldExpression expression, SchemaField.Type type, TimeResolution dateResolution, int scale) {
    super(expression);
    if (type == null) {
      throw new IllegalArgumentException("A cast needs a type");
    }
    this.type = type;
    // Null falls back to MILLISECONDS, so the resolution is never null.
    this.dateResolution = dateResolution != null ? dateResolution : TimeResolution.MILLISECONDS;
    // The scale is kept for any type but only written for DECIMAL.
    this.scale = scale;
  }

  /**
   * The type converted to.
   */
  public SchemaField.Type getType() {
    return type;
  }

  @Override
  public SchemaField.Type getType(Schema schema) {
    // The declared type does not depend on the schema or on the argument's type.
    return type;
  }

  /**
   * The resolution of a DATE cast; MILLISECONDS unless given.
   */
  public TimeResolution getDateResolution() {
    return dateResolution;
  }

  /**
   * The scale of a DECIMAL cast; 0 unless given.
   */
  public int getScale() {
    return scale;
  }

  @Override
  protected void toString(StringBuilder buffer, StringMode mode) {
    openCall(buffer, mode, "CAST", expression);
    buffer.append("; ").append(type.name());
    // Only DATE writes its resolution, as CAST(x; DATE, MILLISECONDS). Only DECIMAL writes its
    // scale, as CAST(x; DECIMAL, 2).
    if (type == SchemaField.Type.DATE) {
      buffer.append(", ").append(dateResolution.name());
    } else if (type == SchemaField.Type.DECIMAL) {
      buffer.append(", ").append(scale);
    }
    buffer.append(')');
  }

  @Override
  protected boolean parametersEqual(FieldExpression other) {
    Cast o = (Cast) other;
    // Resolution and scale are compared for every type, including types that do not write them.
    return type == o.type && dateResolution == o.dateResolution && scale == o.scale;
  }

  @Override
  public int hashCode() {
    return super.hashCode() * 31 + hash(type, dateResolution, scale);
  }
}
