/*
 * Represents one location, x being the longitude and y the latitude, as a shape whose box is
 * itself and which holds only its own exact coordinates. Points order among themselves by x, then
 * y. They write themselves as POINT(x y), and valueOf reads that form, plain "x,y" or "x y" text,
 * and arrays or collections of two numbers, handing text to parse.
 */
package com.bradato.sdk.geo;

import java.util.Collection;
import java.util.Iterator;

/**
 * A point, x being the longitude and y the latitude.
 */
public class Point extends Shape {

  private static final long serialVersionUID = 1L;

  private double x;
  private double y;

  public Point() {
  }

  public Point(double x, double y) {
    this.x = x;
    this.y = y;
  }

  public double getX() {
    return x;
  }

  public void setX(double x) {
    this.x = x;
  }

  public double getY() {
    return y;
  }

  public void setY(double y) {
    this.y = y;
  }

  public double getLongitude() {
    return x;
  }

  public double getLatitude() {
    return y;
  }

  @Override
  public Rectangle getBoundingBox() {
    // A zero-size box with both corners at the point.
    return new Rectangle(x, y, x, y);
  }

  @Override
  public boolean contains(double px, double py) {
    // Exact floating-point equality with no tolerance, so a point off by even 1e-12 is outside.
    return px == x && py == y;
  }

  @Override
  protected double[] getVertices() {
    return new double[] { x, y };
  }

  @Override
  protected String getName() {
    return "POINT";
  }

  @Override
  protected double[] getParameters() {
    return new double[] { x, y };
  }

  /**
   * Orders points by x, then y.
   */
  public static int compare(double x1, double y1, double x2, double y2) {
    // Double.compare puts NaN after all other values and -0.0 before 0.0, so the order is total.
    int c = Double.compare(x1, x2);
    return c != 0 ? c : Double.compare(y1, y2);
  }

  @Override
  public int compareTo(Shape other) {
    if (other instanceof Point) {
      return compare(x, y, ((Point) other).x, ((Point) other).y);
    }
    // Any shape that is not a point is ordered by the inherited compareTo.
    return super.compareTo(other);
  }

  /**
   * The text form of a point, e.g. POINT(1.5 -2.0); {@link #valueOf(Object)} reads it back.
   */
  public static String toString(double x, double y) {
    // Java's double text is used, so 1 prints as 1.0 and the point (1, 2) reads "POINT(1.0 2.0)".
    return "POINT(" + x + " " + y + ")";
  }

  @Override
  public String toString() {
    return toString(x, y);
  }

  /**
   * Makes a point from a point, from text ("POINT(x, y)", "x,y" or "x y"), or from two numbers in
   * an array or collection.
   *
   * @throws IllegalArgumentException if the value is no point
   */
  public static Point valueOf(Object value) {
    if (value instanceof Point) {
      return (Point) value;
    } else if (value instanceof CharSequence) {
      return parse(value.toString());
    } else if (value instanceof double[] && ((double[]) value).length == 2) {
      return new Point(((double[]) value)[0], ((double[]) value)[1]);
    } else if (value instanceof Number[] && ((Number[]) value).length == 2) {
      return new Point(((Number[]) value)[0].doubleValue(), ((Number[]) value)[1].doubleValue());
    } else if (value instanceof Collection && ((Collection<?>) value).size() == 2) {
      Iterator<?> it = ((Collection<?>) value).iterator();
      Object a = it.next();
      Object b = it.next();
      // If either of the two elements is not a Number, control falls through to the exception.
      if (a instanceof Number && b instanceof Number) {
        return new Point(((Number) a).doubleValue(), ((Number) b).doubleValue());
      }
    }
    throw new IllegalArgumentException("Not a point: " + value);
  }

  private static Point parse(String text) {
    String s = text.trim();
    // The prefix is matched ignoring case, so "point(1 2)" is read too; after the prefix,
    // parentheses are required.
    if (s.regionMatches(true, 0, "POINT", 0, 5)) {
      s = s.substring(5).trim();
      if (s.startsWith("(") && s.endsWith(")")) {
        s = s.substring(1, s.length() - 1).trim();
      } else {
        throw new IllegalArgumentException("Not a point: " + text);
      }
    }
    // Splits on a comma with optional spaces around it or on a run of whitespace: "1.5, -2" gives
    // two parts, while "1 2 3" gives three and is rejected.
    String[] parts = s.split("\\s*,\\s*|\\s+");
    if (parts.length == 2) {
      try {
        return new Point(Double.parseDouble(parts[0]), Double.parseDouble(parts[1]));
      } catch (NumberFormatException e) {
        throw new IllegalArgumentException("Not a point: " + text, e);
      }
    }
    throw new IllegalArgumentException("Not a point: " + text);
  }
}
