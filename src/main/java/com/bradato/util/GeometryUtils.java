package com.bradato.util;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.bradato.sdk.geo.Circle;
import com.bradato.sdk.geo.Ellipse;
import com.bradato.sdk.geo.Point;
import com.bradato.sdk.geo.Polygon;
import com.bradato.sdk.geo.Rectangle;
import com.bradato.sdk.geo.Shape;

/**
 * Turns field values into shapes: shapes themselves, and their text as {@link Shape#toString()}
 * writes it, NAME(n1, n2, ...) in any case:
 * <ul>
 * <li>{@code RECTANGLE(minX, minY, maxX, maxY)};</li>
 * <li>{@code CIRCLE(centerX, centerY, radius)};</li>
 * <li>{@code ELLIPSE(centerX, centerY, radiusA, radiusB, rotationAngle)};</li>
 * <li>{@code POLYGON(x1, y1, x2, y2, ...)};</li>
 * <li>{@code POINT(x y)}, read by {@link Point#valueOf(Object)}.</li>
 * </ul>
 */
public final class GeometryUtils {

    /**
     * The greedy group runs from the first opening parenthesis to the last closing one. Any nested
     * or extra text therefore lands in the number list and fails parsing. Blanks around the name
     * and the parentheses are allowed.
     */
    private static final Pattern SHAPE = Pattern.compile("\\s*([A-Za-z]+)\\s*\\((.*)\\)\\s*", Pattern.DOTALL);

    private GeometryUtils() {
    }

    /**
     * @return the shape, or null for null
     * @throws IllegalArgumentException if the value is neither a shape nor the text of one
     */
    public static Shape toShape(Object value) {
        if (value == null || value instanceof Shape) {
            return (Shape) value;
        }
        String text = value.toString();
        Matcher m = SHAPE.matcher(text);
        if (!m.matches()) {
            throw new IllegalArgumentException("Not a shape: " + text);
        }
        String kind = m.group(1).toUpperCase(Locale.ROOT);
        // A point's coordinates are separated by a blank, not a comma, so the whole text goes to
        // Point.valueOf instead of the comma list below.
        if (kind.equals("POINT")) {
            return Point.valueOf(text);
        }
        // An empty list gives zero numbers, which fails every count check below and ends in the
        // exception.
        double[] p = numbers(m.group(2), text);
        if (kind.equals("RECTANGLE") && p.length == 4) {
            return new Rectangle(p[0], p[1], p[2], p[3]);
        } else if (kind.equals("CIRCLE") && p.length == 3) {
            return new Circle(p[0], p[1], p[2]);
        } else if (kind.equals("ELLIPSE") && p.length == 5) {
            return new Ellipse(p[0], p[1], p[2], p[3], p[4]);
        } else if (kind.equals("POLYGON") && p.length % 2 == 0 && p.length > 0) {
            Polygon polygon = new Polygon(p.length / 2);
            for (int i = 0; i < p.length; i += 2) {
                polygon.addPoint(p[i], p[i + 1]);
            }
            return polygon;
        }
        throw new IllegalArgumentException("Not a shape: " + text);
    }

    private static double[] numbers(String list, String text) {
        if (list.trim().isEmpty()) {
            return new double[0];
        }
        // String.split drops trailing empty parts, so "1,2," reads as two numbers. An empty part
        // in the middle, as in "1,,2", fails parsing.
        String[] parts = list.split(",");
        double[] res = new double[parts.length];
        try {
            for (int i = 0; i < parts.length; i++) {
                res[i] = Double.parseDouble(parts[i].trim());
            }
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Not a shape: " + text, e);
        }
        return res;
    }
}
