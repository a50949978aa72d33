package com.bradato.sdk.geo;

/**
 * An ellipse given by its center, the radius along its own x axis (a), the radius along its own y
 * axis (b), and the angle in degrees, counter clockwise, by which it is turned.
 */
public class Ellipse extends Shape {

  private static final long serialVersionUID = 1L;

  private double centerX;
  private double centerY;
  private double radiusA;
  private double radiusB;
  private double rotationAngle;

  public Ellipse() {
  }

  public Ellipse(double centerX, double centerY, double radiusA, double radiusB, double rotationAngle) {
    this.centerX = centerX;
    this.centerY = centerY;
    this.radiusA = radiusA;
    this.radiusB = radiusB;
    this.rotationAngle = rotationAngle;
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

  public double getRadiusA() {
    return radiusA;
  }

  public void setRadiusA(double radiusA) {
    this.radiusA = radiusA;
  }

  public double getRadiusB() {
    return radiusB;
  }

  public void setRadiusB(double radiusB) {
    this.radiusB = radiusB;
  }

  public double getRotationAngle() {
    return rotationAngle;
  }

  public void setRotationAngle(double rotationAngle) {
    this.rotationAngle = rotationAngle;
  }

  @Override
  public Rectangle getBoundingBox() {
    double rot = Math.toRadians(rotationAngle);
    double cos = Math.cos(rot);
    double sin = Math.sin(rot);
    // Half-width and half-height of the turned ellipse's box, e.g. a=2, b=1 gives w=2, h=1 at 0
    // degrees and w=1, h=2 at 90.
    double w = Math.sqrt(radiusA * radiusA * cos * cos + radiusB * radiusB * sin * sin);
    double h = Math.sqrt(radiusA * radiusA * sin * sin + radiusB * radiusB * cos * cos);
    return new Rectangle(centerX - w, centerY - h, centerX + w, centerY + h);
  }

  @Override
  public boolean contains(double x, double y) {
    // A zero radius would divide by zero below, so a flat ellipse contains no point.
    if (radiusA == 0 || radiusB == 0) {
      return false;
    }
    double rot = Math.toRadians(rotationAngle);
    double dx = x - centerX;
    double dy = y - centerY;
    // turn the point back by the ellipse's angle, so the ellipse's axes line up with x and y
    double u = dx * Math.cos(rot) + dy * Math.sin(rot);
    double v = -dx * Math.sin(rot) + dy * Math.cos(rot);
    // Points on the outline count as inside.
    return (u * u) / (radiusA * radiusA) + (v * v) / (radiusB * radiusB) <= 1.0;
  }

  @Override
  protected double[] getVertices() {
    return ellipseVertices(centerX, centerY, radiusA, radiusB, rotationAngle);
  }

  @Override
  protected String getName() {
    return "ELLIPSE";
  }

  @Override
  protected double[] getParameters() {
    return new double[] { centerX, centerY, radiusA, radiusB, rotationAngle };
  }
}
