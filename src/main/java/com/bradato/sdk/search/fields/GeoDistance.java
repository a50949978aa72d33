/*
 * Wraps one child expression with a center point and distance units, and reports a DOUBLE
 * distance. The constructor turns null units into KILOMETERS, so every later use of distanceUnits
 * can call name() or compare with == without a null check.
 */
package com.bradato.sdk.search.fields;

import com.bradato.sdk.geo.DistanceUnits;
import com.bradato.sdk.geo.Point;
import com.bradato.sdk.schema.Schema;
import com.bradato.sdk.schema.SchemaField;

/**
 * The great circle distance of each point from a center, in distance units. Written
 * GEODISTANCE(expr, POINT(longitude latitude); UNITS).
 */
public class GeoDistance extends UnaryFieldExpression {

  private static final long serialVersionUID = 1L;

  private final double latitude;
  private final double longitude;
  private final DistanceUnits distanceUnits;

  public GeoDistance(String fieldName, Point center, DistanceUnits distanceUnits) {
    this(new StoredField(fieldName), center, distanceUnits);
  }

  /**
   * The center's coordinates are copied out, so center must be non-null.
   */
  public GeoDistance(FieldExpression expression, Point center, DistanceUnits distanceUnits) {
    super(expression);
    this.latitude = center.getLatitude();
    this.longitude = center.getLongitude();
    this.distanceUnits = distanceUnits != null ? distanceUnits : DistanceUnits.KILOMETERS;
  }

  public double getLatitude() {
    return latitude;
  }

  public double getLongitude() {
    return longitude;
  }

  /**
   * KILOMETERS unless given.
   */
  public DistanceUnits getDistanceUnits() {
    return distanceUnits;
  }

  @Override
  public SchemaField.Type getType(Schema schema) {
    return SchemaField.Type.DOUBLE;
  }

  @Override
  protected void toString(StringBuilder buffer, StringMode mode) {
    openCall(buffer, mode, "GEODISTANCE", expression);
    // The units follow a semicolon, not a comma, as in GEODISTANCE(expr, POINT(...); KILOMETERS).
    buffer.append(", ").append(Point.toString(longitude, latitude)).append("; ").append(distanceUnits.name()).append(')');
  }

  @Override
  protected boolean parametersEqual(FieldExpression other) {
    GeoDistance o = (GeoDistance) other;
    // Units take part in equality, so the same center in other units is a different expression;
    // coordinates compare by Double.compare, so NaN equals NaN.
    return Double.compare(latitude, o.latitude) == 0 && Double.compare(longitude, o.longitude) == 0
        && distanceUnits == o.distanceUnits;
  }

  @Override
  public int hashCode() {
    return super.hashCode() * 31 + hash(latitude, longitude, distanceUnits);
  }
}
