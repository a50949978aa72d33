/*
 * Describes a circle by its center and radius, answering bounding-box and point-inside questions
 * with plain arithmetic. For its outline it passes the radius twice, with an angle of 0, to the
 * inherited ellipseVertices.
 */
package com.bradato.sdk.geo;

/**
 * A circle given by its center and radius.
 */
public class Circle extends Shape {

  private static final long serialVersionUID = 1L;

  private double centerX;
  private double centerY;
  private double radius;

  public Circle() {
  }

  public Circle(double centerX, double centerY, double radius) {
    this.centerX = centerX;
    this.centerY = centerY;
    this.radius = radius;
  }

  public double getCenterX() {
    return centerX;
  }

  public void setCenterX(double centerX) {
    this.centerX = centerX;
  }

  public double getCenterY() {
    return centerY;
  }

  public void setCenterY(double centerY) {
    this.centerY = centerY;
  }

  public double getRadius() {
    return radius;
  }

  public void setRadius(double radius) {
    this.radius = radius;
  }

  @Override
  public Rectangle getBoundingBox() {
    // The box reaches one radius out on each side, so center (2,3) with radius 1 gives (1,2) to
    // (3,4).
    return new Rectangle(centerX - radius, centerY - radius, centerX + radius, centerY + radius);
  }

  @Override
  public boolean contains(double x, double y) {
    double dx = x - centerX;
    double dy = y - centerY;
    // Comparing squared distances needs no square root, and a point exactly on the rim counts as
    // inside.
    return dx * dx + dy * dy <= radius * radius;
  }

  @Override
  protected double[] getVertices() {
    return ellipseVertices(centerX, centerY, radius, radius, 0);
  }

  @Override
  protected String getName() {
    return "CIRCLE";
  }

  @Override
  protected double[] getParameters() {
    return new double[] { centerX, centerY, radius };
  }
}
