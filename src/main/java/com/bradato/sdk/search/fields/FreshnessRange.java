package com.bradato.sdk.search.fields;

import com.bradato.sdk.util.TimeResolution;

import java.io.Serializable;

/**
 * One piece of a {@link Freshness} curve: for distances from the center up to maxDelta units of
 * the resolution, the score is quadratic * x * x + linear * x + constant, x being the distance in
 * those units. Written RANGE(maxDelta, RESOLUTION, quadratic, linear, constant).
 */
public class FreshnessRange implements Serializable {

  private static final long serialVersionUID = 1L;

  private final long maxDelta;
  private final TimeResolution resolution;
  private final double quadratic;
  private final double linear;
  private final double constant;

  public FreshnessRange(long maxDelta, TimeResolution resolution, double quadratic, double linear, double constant) {
    this.maxDelta = maxDelta;
    // A null resolution becomes DAYS, so hashCode and toString, which call methods on it, always
    // have one.
    this.resolution = resolution != null ? resolution : TimeResolution.DAYS;
    this.quadratic = quadratic;
    this.linear = linear;
    this.constant = constant;
  }

  public long getMaxDelta() {
    return maxDelta;
  }

  public TimeResolution getResolution() {
    return resolution;
  }

  public double getQuadratic() {
    return quadratic;
  }

  public double getLinear() {
    return linear;
  }

  public double getConstant() {
    return constant;
  }

  @Override
  public boolean equals(Object other) {
    if (other instanceof FreshnessRange) {
      FreshnessRange o = (FreshnessRange) other;
      // Double.compare makes NaN equal to NaN and tells 0.0 from -0.0, which == would not.
      return maxDelta == o.maxDelta && resolution == o.resolution && Double.compare(quadratic, o.quadratic) == 0
          && Double.compare(linear, o.linear) == 0 && Double.compare(constant, o.constant) == 0;
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Only the sum of the three coefficients is hashed. Ranges that equals accepts always agree,
    // while coefficients 1, 2, 3 and 3, 2, 1 share the hash of 6.0.
    return (int) maxDelta * 31 + resolution.hashCode() + Double.valueOf(quadratic + linear + constant).hashCode();
  }

  @Override
  public String toString() {
    // For example RANGE(30, DAYS, 0.0, -0.1, 3.0).
    return "RANGE(" + maxDelta + ", " + resolution.name() + ", " + quadratic + ", " + linear + ", " + constant + ")";
  }
}
