package com.bradato.lucene.document.math;

import com.bradato.sdk.geo.Shape;
import com.bradato.sdk.schema.Schema;
import com.bradato.sdk.schema.SchemaField;
import com.bradato.sdk.search.fields.FieldExpression;
import com.bradato.sdk.search.fields.StoredField;
import com.bradato.sdk.search.fields.UnaryFieldExpression;
import com.bradato.util.ObjectUtils;

/**
 * Expression that tests whether a stored shape or point intersects a given shape.
 */
public class ShapeFilter extends UnaryFieldExpression {
  private Shape shape;
  
  public ShapeFilter(String field, Shape shape) {
    super(new StoredField(field));
    this.shape = shape;
  }

  @Override
  public SchemaField.Type getType(Schema schema) {
    return SchemaField.Type.BOOLEAN;
  }
  
  public Shape getShape() {
    return shape;
  }

  protected void toString(StringBuilder buffer, StringMode mode) {

    buffer.append("SHAPEFILTER(");
    mode.toString(buffer, this.expression);
    buffer.append(", ").append(shape).append(')');
  }

  /**
   * Only the shape is compared here; the field expression is compared separately by the caller.
   */
  protected boolean parametersEqual(FieldExpression other) {
    if (other instanceof ShapeFilter) {
      ShapeFilter o = (ShapeFilter) other;
      return ObjectUtils.equals(this.shape, o.shape);
    }
    return false;
  }
  
  @Override
  public int hashCode() {
    // Combines the field expression hash with the shape hash so filters on the same field with
    // different shapes hash apart; shape must be non-null.
    return super.hashCode() ^ shape.hashCode();
  }
}
