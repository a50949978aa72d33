/*
 * Checks that GeometryUtils.toShape turns the text each shape's toString prints back into an equal
 * shape, accepting surrounding blanks and a lower-case name, and that it throws
 * IllegalArgumentException for wrong argument counts, unknown shape names, non-numeric arguments
 * and text that is no shape call.
 */
package com.bradato.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

import com.bradato.sdk.geo.Ellipse;
import com.bradato.sdk.geo.Polygon;
import com.bradato.sdk.geo.Rectangle;
import com.bradato.sdk.geo.Shape;

public class GeometryUtilsTest {

    @Test
    public void readsTheTextShapesPrint() {
        Polygon triangle = new Polygon(3);
        triangle.addPoint(0, 0);
        triangle.addPoint(4, 0);
        triangle.addPoint(0, 3);
        // A rectangle, a rotated ellipse and a three-point polygon cover each shape kind the
        // parser reads.
        for (Shape s : new Shape[] { new Rectangle(-1, -2, 3, 4), new Ellipse(1, 1, 3, 2, 45), triangle }) {
            assertEquals(s, GeometryUtils.toShape(s.toString()));
        }
        assertEquals(new Rectangle(0, 0, 1, 1), GeometryUtils.toShape(" rectangle(0, 0, 1, 1) "));
    }

    @Test
    public void refusesWhatIsNoShape() {
        // Each text is refused for one reason: a wrong argument count, an unknown name, letters in
        // place of numbers, or no call syntax at all.
        for (String bad : new String[] { "CIRCLE(1, 2)", "POLYGON(1, 2, 3)", "SQUARE(1, 2, 3)", "CIRCLE(a, b, c)", "text" }) {
            try {
                GeometryUtils.toShape(bad);
                fail("read " + bad);
            } catch (IllegalArgumentException expected) {
                // refused
            }
        }
    }
}
