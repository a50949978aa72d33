/*
 * Wraps one child expression with a fixed center point and reports a DOUBLE boost. The center is
 * copied into two doubles at construction, and those doubles feed the written form, equality and
 * the hash.
 */
package com.bradato.sdk.search.fields;

import com.bradato.sdk.geo.Point;
import com.bradato.sdk.schema.Schema;
import com.bradato.sdk.schema.SchemaField;

/**
 * A boost that grows as points get nearer a center: 2 pi less the angular distance in radians.
 * Written GEOBOOST(expr, POINT(longitude latitude)).
 */
public class GeoBoost extends UnaryFieldExpression {

  private static final long serialVersionUID = 1L;

  private final double latitude;
  private final double longitude;

  public GeoBoost(String fieldName, Point center) {
    this(new StoredField(fieldName), center);
  }

  /**
   * The center's coordinates are read at once, so center must be non-null, and later changes to
   * that Point object do not reach this expression.
   */
  public GeoBoost(FieldExpression expression, Point center) {
    super(expression);
    this.latitude = center.getLatitude();
    this.longitude = center.getLongitude();
  }

  public double getLatitude() {
    return latitude;
  }

  public double getLongitude() {
    return longitude;
  }

  @Override
  public SchemaField.Type getType(Schema schema) {
    return SchemaField.Type.DOUBLE;
  }

  @Override
  protected void toString(StringBuilder buffer, StringMode mode) {
    openCall(buffer, mode, "GEOBOOST", expression);
    // Point.toString takes longitude first, matching POINT(longitude latitude); the closing
    // parenthesis here ends the call that openCall left open.
    buffer.append(", ").append(Point.toString(longitude, latitude)).append(')');
  }

  @Override
  protected boolean parametersEqual(FieldExpression other) {
    GeoBoost o = (GeoBoost) other;
    // Double.compare makes NaN equal to NaN and keeps 0.0 apart from -0.0.
    return Double.compare(latitude, o.latitude) == 0 && Double.compare(longitude, o.longitude) == 0;
  }

  @Override
  public int hashCode() {
    return super.hashCode() * 31 + hash(latitude, longitude);
  }
}
