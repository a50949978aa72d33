/*
 * Tests the geometry shapes Polygon, Ellipse, Circle, Rectangle and Point. It covers point
 * containment including edges and vertices, and intersection checks that take the caller's
 * bounding box. It also reads each shape's text form back through GeometryUtils and Point.valueOf,
 * and its binary form back through the engine's ShapeField.
 */
package com.bradato.sdk.geo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bradato.lucene.document.cache.ShapeField;
import com.bradato.util.GeometryUtils;

import org.junit.Test;

public class ShapeTest {

  /**
   * Right triangle with corners (0,0), (10,0) and (0,10); its slanted edge is the line x + y = 10,
   * so (5,5) lies on it and (6,6) is outside.
   */
  private static Polygon triangle() {
    Polygon p = new Polygon(3);
    p.addPoint(0, 0);
    p.addPoint(10, 0);
    p.addPoint(0, 10);
    return p;
  }

  @Test
  public void containsFollowsTheOutline() {
    Polygon t = triangle();
    assertTrue(t.contains(1, 1));
    assertTrue(t.contains(5, 5)); // on the slanted edge
    assertTrue(t.contains(0, 0)); // a vertex
    assertFalse(t.contains(6, 6));
    assertFalse(t.contains(-1, 1));

    // Semi-axes 4 and 1 turned by 90 degrees put the long axis on y: (0,3.9) is inside, (3.9,0)
    // outside, and the bounding box spans x from -1 to 1 and y from -4 to 4.
    Ellipse e = new Ellipse(0, 0, 4, 1, 90); // long axis turned to y
    assertTrue(e.contains(0, 3.9));
    assertFalse(e.contains(3.9, 0));
    Rectangle box = e.getBoundingBox();
    assertEquals(-1, box.getMinimumX(), 1e-9);
    assertEquals(4, box.getMaximumY(), 1e-9);

    // Points on the circle count as inside: (2,1) is at distance 1 from (1,1), while (2,2) is
    // about 1.41 away.
    assertTrue(new Circle(1, 1, 1).contains(2, 1));
    assertFalse(new Circle(1, 1, 1).contains(2, 2));
  }

  @Test
  public void intersectsTellsTouchingFromApart() {
    Polygon t = triangle();
    Rectangle box = t.getBoundingBox();
    // Each call passes the receiving shape's own bounding box as the first argument; a circle of
    // radius 0.1 at (5,5) touches the slanted edge.
    assertTrue(t.intersects(box, new Circle(5, 5, 0.1)));        // on the edge
    // (8,8) is about 4.24 from the edge x + y = 10, so radius 1 misses the triangle and radius 5
    // reaches it.
    assertFalse(t.intersects(box, new Circle(8, 8, 1)));         // in the box, beside the triangle
    assertTrue(t.intersects(box, new Circle(8, 8, 5)));          // reaches the edge
    assertTrue(t.intersects(box, new Rectangle(-5, 2, 20, 3)));  // crosses, no vertex inside either
    assertFalse(t.intersects(box, new Rectangle(20, 20, 30, 30)));
    assertTrue(t.intersects(box, new Point(2, 2)));
    assertFalse(t.intersects(box, new Point(9, 9)));
    Circle c = new Circle(0, 0, 1);
    assertTrue(c.intersects(c.getBoundingBox(), new Circle(1.9, 0, 1)));
    // (0.75,0.75) is about 1.06 from the centre, so a circle of radius 0.05 stays outside the unit
    // circle.
    assertFalse(c.intersects(c.getBoundingBox(), new Circle(0.75, 0.75, 0.05))); // in the box corner only
    // An ellipse centred at (3,0) with long semi-axis 1.5 along x reaches only to x = 1.5, short
    // of the circle's edge at 1; with 2.5 it reaches x = 0.5 and overlaps.
    assertFalse(c.intersects(c.getBoundingBox(), new Ellipse(3, 0, 1.5, 0.5, 0)));
    assertTrue(c.intersects(c.getBoundingBox(), new Ellipse(3, 0, 2.5, 0.5, 0)));
  }

  @Test
  public void textFormReadsBack() {
    Shape[] shapes = { triangle(), new Rectangle(-1, -2, 3, 4), new Circle(1.5, 2.5, 0.5), new Ellipse(1, 2, 3, 1, 45) };
    for (Shape s : shapes) {
      // The shape's text is the assertion message, so a failure shows which shape did not read
      // back equal.
      assertEquals(s.toString(), s, GeometryUtils.toShape(s.toString()));
    }
    Point p = new Point(-71.06, 42.36);
    assertEquals(p, Point.valueOf(p.toString()));
    // The second constructor argument is the latitude; valueOf also accepts a bare comma-separated
    // pair and a two-element array, and all give an equal point.
    assertEquals(p, Point.valueOf("-71.06, 42.36"));
    assertEquals(p, Point.valueOf(new double[] { -71.06, 42.36 }));
    assertEquals(42.36, p.getLatitude(), 0);
    try {
      Point.valueOf("POINT(1)");
      fail("one number is no point");
    } catch (IllegalArgumentException expected) {
      // expected
    }
  }

  @Test
  public void engineCacheFieldKeepsShapes() throws Exception {
    Shape[] shapes = { triangle(), new Rectangle(-1, -2, 3, 4), new Circle(1.5, 2.5, 0.5), new Ellipse(1, 2, 3, 1, 45) };
    for (Shape s : shapes) {
      ShapeField out = new ShapeField("f", s);
      ShapeField in = new ShapeField("f");
      // A field built with only a name is filled from another field's bytes, so each shape type
      // must survive the binary encoding and decode equal.
      in.setBinary(out.binaryValue());
      assertEquals(s, in.getValue());
    }
  }
}
