package com.bradato.sdk.geo;

import java.io.Serializable;

/**
 * A two dimensional shape in x (longitude) and y (latitude) coordinates.
 */
public abstract class Shape implements Serializable, Comparable<Shape> {

  private static final long serialVersionUID = 1L;

  /** Number of vertices used when a curved shape is approximated by a polygon. */
  protected static final int CURVE_VERTICES = 64;

  /**
   * Returns the smallest axis-aligned rectangle that holds this shape.
   */
  public abstract Rectangle getBoundingBox();

  /**
   * Returns true if the point lies inside this shape or on its border.
   */
  public abstract boolean contains(double x, double y);

  /**
   * Returns the vertices of this shape, or of a polygon approximating it, as x,y pairs.
   */
  protected abstract double[] getVertices();

  /**
   * The name this shape prints under, e.g. CIRCLE.
   */
  protected abstract String getName();

  /**
   * The numbers that define this shape, in the order they print.
   */
  protected abstract double[] getParameters();

  /**
   * Returns true if this shape and the other shape share at least one point.
   *
   * @param box the bounding box of this shape, passed in so callers testing many shapes compute it once
   * @param other the shape to test
   */
  public boolean intersects(Rectangle box, Shape other) {
    // A null shape shares no point with anything.
    if (other == null) {
      return false;
    }
    // Any shared point must lie in both boxes, so disjoint boxes rule out the costly tests below.
    Rectangle otherBox = other.getBoundingBox();
    if (!box.overlaps(otherBox)) {
      return false;
    }
    // A point meets a shape exactly when the shape contains it.
    if (other instanceof Point) {
      return contains(((Point) other).getX(), ((Point) other).getY());
    }
    if (this instanceof Point) {
      return other.contains(((Point) this).getX(), ((Point) this).getY());
    }
    // Relies on a rectangle's box being the rectangle itself, so overlapping boxes mean
    // overlapping rectangles.
    if (this instanceof Rectangle && other instanceof Rectangle) {
      return true;
    }
    if (this instanceof Circle && other instanceof Circle) {
      Circle a = (Circle) this;
      Circle b = (Circle) other;
      double dx = a.getCenterX() - b.getCenterX();
      double dy = a.getCenterY() - b.getCenterY();
      // Circles meet when the centers are no farther apart than the sum of the radii; comparing
      // squares avoids a square root. Centers 5 apart with radii 2 and 3 give 25 <= 25, touching.
      double r = a.getRadius() + b.getRadius();
      return dx * dx + dy * dy <= r * r;
    }
    // Curved shapes are judged by their polygons here, not by their exact outline. Vertex
    // containment runs first because a shape wholly inside the other has no crossing edges.
    double[] a = getVertices();
    double[] b = other.getVertices();
    // Vertex arrays must hold whole x,y pairs; an empty array skips these loops.
    for (int i = 0; i < b.length; i += 2) {
      if (contains(b[i], b[i + 1])) {
        return true;
      }
    }
    for (int i = 0; i < a.length; i += 2) {
      if (other.contains(a[i], a[i + 1])) {
        return true;
      }
    }
    for (int i = 0; i < a.length; i += 2) {
      // Wraps the last vertex to the first, closing the polygon.
      int ni = (i + 2) % a.length;
      for (int j = 0; j < b.length; j += 2) {
        int nj = (j + 2) % b.length;
        if (segmentsIntersect(a[i], a[i + 1], a[ni], a[ni + 1], b[j], b[j + 1], b[nj], b[nj + 1])) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Sign of the turn a to b to c: positive when c lies left of the line a-b, negative right, zero
   * on it. For a=(0,0), b=(1,0), c=(0,1) it is 1.
   */
  private static double cross(double ax, double ay, double bx, double by, double cx, double cy) {
    return (bx - ax) * (cy - ay) - (by - ay) * (cx - ax);
  }

  /**
   * Only meaningful once the point is known to lie on the line through a and b; then a box test
   * decides whether it is between them.
   */
  private static boolean onSegment(double ax, double ay, double bx, double by, double px, double py) {
    return Math.min(ax, bx) <= px && px <= Math.max(ax, bx) && Math.min(ay, by) <= py && py <= Math.max(ay, by);
  }

  /**
   * Returns true if segment a-b and segment c-d share a point.
   */
  static boolean segmentsIntersect(double ax, double ay, double bx, double by, double cx, double cy, double dx, double dy) {
    double d1 = cross(cx, cy, dx, dy, ax, ay);
    double d2 = cross(cx, cy, dx, dy, bx, by);
    double d3 = cross(ax, ay, bx, by, cx, cy);
    double d4 = cross(ax, ay, bx, by, dx, dy);
    // A proper crossing: each segment's endpoints lie strictly on opposite sides of the other's
    // line.
    if (((d1 > 0 && d2 < 0) || (d1 < 0 && d2 > 0)) && ((d3 > 0 && d4 < 0) || (d3 < 0 && d4 > 0))) {
      return true;
    }
    // Otherwise they meet only where an endpoint lies on the other segment, which also covers
    // collinear overlaps.
    return (d1 == 0 && onSegment(cx, cy, dx, dy, ax, ay))
        || (d2 == 0 && onSegment(cx, cy, dx, dy, bx, by))
        || (d3 == 0 && onSegment(ax, ay, bx, by, cx, cy))
        || (d4 == 0 && onSegment(ax, ay, bx, by, dx, dy));
  }

  /**
   * Shapes order by name first, then by their defining numbers.
   */
  @Override
  public int compareTo(Shape other) {
    int c = getName().compareTo(other.getName());
    if (c != 0) {
      return c;
    }
    double[] a = getParameters();
    double[] b = other.getParameters();
    // Double.compare orders -0.0 below 0.0 and treats NaN as equal to itself; on a shared prefix
    // the shorter list sorts first.
    for (int i = 0; i < Math.min(a.length, b.length); i++) {
      c = Double.compare(a[i], b[i]);
      if (c != 0) {
        return c;
      }
    }
    return a.length - b.length;
  }

  @Override
  public boolean equals(Object other) {
    // Different classes are never equal even if name and numbers match.
    return other instanceof Shape && getClass() == other.getClass() && compareTo((Shape) other) == 0;
  }

  @Override
  public int hashCode() {
    int h = getName().hashCode();
    for (double d : getParameters()) {
      // doubleToLongBits matches Double.compare's view of -0.0 and NaN, keeping the hash
      // consistent with equals.
      long bits = Double.doubleToLongBits(d);
      h = 31 * h + (int) (bits ^ (bits >>> 32));
    }
    return h;
  }

  /**
   * Prints the shape as NAME(n1, n2, ...), e.g. CIRCLE(1.0, 2.0, 0.5).
   */
  @Override
  public String toString() {
    StringBuilder buffer = new StringBuilder(getName()).append('(');
    double[] p = getParameters();
    for (int i = 0; i < p.length; i++) {
      if (i > 0) {
        buffer.append(", ");
      }
      buffer.append(p[i]);
    }
    return buffer.append(')').toString();
  }

  /**
   * Approximates an ellipse by a polygon, as x,y pairs. The angle is in degrees, counter clockwise.
   */
  static double[] ellipseVertices(double cx, double cy, double a, double b, double angle) {
    // Vertices are not repeated at the end; the closing edge comes from the wrap-around in
    // intersects.
    double[] result = new double[CURVE_VERTICES * 2];
    double rot = Math.toRadians(angle);
    double cos = Math.cos(rot);
    double sin = Math.sin(rot);
    for (int i = 0; i < CURVE_VERTICES; i++) {
      // Evenly spaced parameter angles, 5.625 degrees apart with 64 vertices.
      double t = 2 * Math.PI * i / CURVE_VERTICES;
      double x = a * Math.cos(t);
      double y = b * Math.sin(t);
      // Rotates the axis-aligned point, then moves it to the center. With a=2, b=1, angle 90, the
      // first vertex is (cx, cy + 2).
      result[2 * i] = cx + x * cos - y * sin;
      result[2 * i + 1] = cy + x * sin + y * cos;
    }
    return result;
  }
}
