/*
 * Holds an axis-aligned box by its minimum and maximum corners. The box is its own bounding box,
 * and tests against points and other boxes use inclusive comparisons, so edges count. Its four
 * corners are listed counterclockwise (with y growing upward), starting at the minimum corner.
 */
package com.bradato.sdk.geo;

/**
 * An axis-aligned rectangle.
 */
public class Rectangle extends Shape {

  private static final long serialVersionUID = 1L;

  private double minimumX;
  private double minimumY;
  private double maximumX;
  private double maximumY;

  public Rectangle() {
  }

  public Rectangle(double minimumX, double minimumY, double maximumX, double maximumY) {
    this.minimumX = minimumX;
    this.minimumY = minimumY;
    this.maximumX = maximumX;
    this.maximumY = maximumY;
  }

  public double getMinimumX() {
    return minimumX;
  }

  public void setMinimumX(double minimumX) {
    this.minimumX = minimumX;
  }

  public double getMinimumY() {
    return minimumY;
  }

  public void setMinimumY(double minimumY) {
    this.minimumY = minimumY;
  }

  public double getMaximumX() {
    return maximumX;
  }

  public void setMaximumX(double maximumX) {
    this.maximumX = maximumX;
  }

  public double getMaximumY() {
    return maximumY;
  }

  public void setMaximumY(double maximumY) {
    this.maximumY = maximumY;
  }

  /**
   * Returns true if the two rectangles share at least one point; touching edges count.
   */
  public boolean overlaps(Rectangle other) {
    // Boxes (0,0)-(1,1) and (1,1)-(2,2) share only the corner (1,1), yet they overlap because
    // every comparison is inclusive.
    return maximumX >= other.minimumX && minimumX <= other.maximumX
        && maximumY >= other.minimumY && minimumY <= other.maximumY;
  }

  @Override
  public Rectangle getBoundingBox() {
    // Returns this object rather than a copy, so setters called on the result change this
    // rectangle.
    return this;
  }

  @Override
  public boolean contains(double x, double y) {
    return x >= minimumX && x <= maximumX && y >= minimumY && y <= maximumY;
  }

  @Override
  protected double[] getVertices() {
    // Corner order: (minX,minY), (maxX,minY), (maxX,maxY), (minX,maxY).
    return new double[] { minimumX, minimumY, maximumX, minimumY, maximumX, maximumY, minimumX, maximumY };
  }

  @Override
  protected String getName() {
    return "RECTANGLE";
  }

  @Override
  protected double[] getParameters() {
    return new double[] { minimumX, minimumY, maximumX, maximumY };
  }
}
