package com.bradato.lucene.util;

import com.bradato.sdk.geo.Point;

/**
 * Helper class for performing common geo distance calculations.
 */
public final class GeoUtils {
  
  /**
   * pi / 180.
   */
  private static final double DEGREES_TO_RADIANS = 0.017453292519943295;
  /**
   * 180 / pi.
   */
  private static final double RADIANS_TO_DEGREES = 57.29577951308232;
  
  public static final int EARTH_RADIUS_KM = 6371;
  public static final int EARTH_RADIUS_M = 6371000;
  public static final double D2R = 0.0174532925;
  

    /**
     * Private Constructor
     */
    private GeoUtils(){
        
    }

    /**
     * Calculates the distance between two points specified in radians.
     * @param lat1 latitude of the first coordinate
     * @param lon1 longitude of the first coordinate
     * @param lat2 latitude of the second coordinate
     * @param lon2 longitude of the second coordinate
     * @return the distance in radians
     */
    public static double getHaversineDistance(double lat1, double lon1, double lat2, double lon2) {
      // calculate the differences
      final double deltaLat = Math.sin((lat1 - lat2) / 2.0);
      // Inputs must be in radians. These are the sines of the half-differences used in the
      // haversine formula.
      final double deltaLon = Math.sin((lon1 - lon2) / 2.0);
      
      final double h = (deltaLat * deltaLat) + (Math.cos(lat2) * Math.cos(lat1) * deltaLon * deltaLon);
      // The atan2 form keeps the result in range even when rounding pushes h toward 1. Multiply by
      // EARTH_RADIUS_KM for kilometres: 0.01 rad is about 63.7 km.
      return 2.0 * Math.atan2(Math.sqrt(h), Math.sqrt(1.0 - h)); // gives distance in radians
    }


  
  /**
   * Converts a RAD value to a degree value.
   */
  public static double toDegrees(double value) {
    return value * RADIANS_TO_DEGREES;
  }
  
  /**
   * Converts the lat/lon values in the point to degree values.
   */
  public static Point toDegrees(Point value) {
    return new Point(toDegrees(value.getX()), toDegrees(value.getY()));
  }
  
  /**
   * Converts a degree value to a rad-value.
   */
  public static double toRadians(double value) {
    return value * DEGREES_TO_RADIANS;
  }
  
  /**
   * Converts the lat/lon values in the point to radian values.
   */
  public static Point toRadians(Point value) {
    return new Point(toRadians(value.getX()), toRadians(value.getY()));
  }
}
