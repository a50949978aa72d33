package com.bradato.sdk.geo;

import java.util.Arrays;

/**
 * A polygon given by its vertices in order; the last vertex joins the first.
 */
public class Polygon extends Shape {

  private static final long serialVersionUID = 1L;

  private double[] xs;
  private double[] ys;
  /**
   * Only the first size slots of xs and ys hold vertices; the rest is spare room.
   */
  private int size = 0;

  public Polygon() {
    this(8);
  }

  /**
   * @param capacity the number of vertices room is made for at first
   */
  public Polygon(int capacity) {
    // At least 1, so the doubling in addPoint never stays at 0.
    this.xs = new double[Math.max(capacity, 1)];
    this.ys = new double[Math.max(capacity, 1)];
  }

  public void addPoint(double x, double y) {
    if (size == xs.length) {
      // Doubling, e.g. 8 to 16, keeps the total copying for n points in proportion to n.
      xs = Arrays.copyOf(xs, size * 2);
      ys = Arrays.copyOf(ys, size * 2);
    }
    xs[size] = x;
    ys[size] = y;
    size++;
  }

  /**
   * The number of vertices.
   */
  public int size() {
    return size;
  }

  /**
   * The x of vertex i; i is not checked against the size.
   */
  public double fastGetX(int i) {
    return xs[i];
  }

  /**
   * The y of vertex i; i is not checked against the size.
   */
  public double fastGetY(int i) {
    return ys[i];
  }

  @Override
  public Rectangle getBoundingBox() {
    if (size == 0) {
      // An empty polygon has no extent, so every side is NaN.
      return new Rectangle(Double.NaN, Double.NaN, Double.NaN, Double.NaN);
    }
    double minX = xs[0], maxX = xs[0], minY = ys[0], maxY = ys[0];
    for (int i = 1; i < size; i++) {
      minX = Math.min(minX, xs[i]);
      maxX = Math.max(maxX, xs[i]);
      minY = Math.min(minY, ys[i]);
      maxY = Math.max(maxY, ys[i]);
    }
    return new Rectangle(minX, minY, maxX, maxY);
  }

  /**
   * Even-odd rule; a point on an edge counts as inside.
   */
  @Override
  public boolean contains(double x, double y) {
    boolean inside = false;
    // j trails i by one, starting at the last vertex, so the closing edge from last to first is
    // tested too.
    for (int i = 0, j = size - 1; i < size; j = i++) {
      // The zero-length segment (x,y) to (x,y) is the point itself, so this catches points on edge
      // i to j.
      if (segmentsIntersect(xs[i], ys[i], xs[j], ys[j], x, y, x, y)) {
        return true;
      }
      // Counts crossings of a ray from the point toward larger x. The y test skips horizontal
      // edges, so the division never has a zero denominator, and a vertex shared by two edges
      // counts once.
      if ((ys[i] > y) != (ys[j] > y) && x < (xs[j] - xs[i]) * (y - ys[i]) / (ys[j] - ys[i]) + xs[i]) {
        inside = !inside;
      }
    }
    return inside;
  }

  @Override
  protected double[] getVertices() {
    // Flattened as x0, y0, x1, y1 and so on.
    double[] result = new double[size * 2];
    for (int i = 0; i < size; i++) {
      result[2 * i] = xs[i];
      result[2 * i + 1] = ys[i];
    }
    return result;
  }

  @Override
  protected String getName() {
    return "POLYGON";
  }

  @Override
  protected double[] getParameters() {
    return getVertices();
  }
}
