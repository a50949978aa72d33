package com.bradato.sdk.geo;

/**
 * Units a distance can be given in.
 */
public enum DistanceUnits {
  /**
   * Each constant holds its length in meters; the mile and nautical mile are the international
   * ones.
   */
  METERS(1.0),
  KILOMETERS(1000.0),
  MILES(1609.344),
  NAUTICAL_MILES(1852.0),
  YARDS(0.9144),
  FEET(0.3048);

  private final double meters;

  private DistanceUnits(double meters) {
    this.meters = meters;
  }

  /**
   * Converts a distance in these units to meters, e.g. KILOMETERS.toMeters(2) is 2000.
   */
  public double toMeters(double value) {
    return value * meters;
  }

  /**
   * Converts a distance in meters to these units, e.g. KILOMETERS.fromMeters(2000) is 2.
   */
  public double fromMeters(double value) {
    return value / meters;
  }
}
