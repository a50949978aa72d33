package com.bradato.util;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.bradato.sdk.geo.Circle;
import com.bradato.sdk.geo.Ellipse;
import com.bradato.sdk.geo.Polygon;
import com.bradato.sdk.geo.Rectangle;
import com.bradato.sdk.geo.Shape;

/**
 * Turns field values into shapes. Besides shapes themselves it reads these texts, with x (the
 * longitude) before y and any case:
 * <ul>
 * <li>{@code POLYGON((x y, x y, ...))}, the well-known-text form of a polygon;</li>
 * <li>{@code ENVELOPE(minX, maxX, maxY, minY)}, a rectangle;</li>
 * <li>{@code CIRCLE(x y, radius)};</li>
 * <li>{@code ELLIPSE(x y, radiusA, radiusB, rotationAngle)}.</li>
 * </ul>
 */
public final class GeometryUtils {

    private static final Pattern SHAPE = Pattern.compile("\\s*([A-Za-z]+)\\s*\\((.*)\\)\\s*", Pattern.DOTALL);

    private GeometryUtils() {
    }

    /**
     * @return the shape, or null for null
     * @throws IllegalArgumentException if the value is neither a shape nor a shape text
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
        String body = m.group(2).trim();
        try {
            if (kind.equals("POLYGON")) {
                if (!body.startsWith("(") || !body.endsWith(")")) {
                    throw new IllegalArgumentException("Not a shape: " + text);
                }
                String[] points = body.substring(1, body.length() - 1).split(",");
                Polygon polygon = new Polygon(points.length);
                for (String point : points) {
                    double[] xy = numbers(point, 2, text);
                    polygon.addPoint(xy[0], xy[1]);
                }
                return polygon;
            } else if (kind.equals("ENVELOPE")) {
                double[] v = numbers(body.replace(',', ' '), 4, text);
                Rectangle r = new Rectangle();
                r.setMinimumX(v[0]);
                r.setMaximumX(v[1]);
                r.setMaximumY(v[2]);
                r.setMinimumY(v[3]);
                return r;
            } else if (kind.equals("CIRCLE")) {
                double[] v = numbers(body.replace(',', ' '), 3, text);
                Circle c = new Circle();
                c.setCenterX(v[0]);
                c.setCenterY(v[1]);
                c.setRadius(v[2]);
                return c;
            } else if (kind.equals("ELLIPSE")) {
                double[] v = numbers(body.replace(',', ' '), 5, text);
                Ellipse e = new Ellipse();
                e.setCenterX(v[0]);
                e.setCenterY(v[1]);
                e.setRadiusA(v[2]);
                e.setRadiusB(v[3]);
                e.setRotationAngle(v[4]);
                return e;
            }
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Not a shape: " + text, e);
        }
        throw new IllegalArgumentException("Unknown shape type " + m.group(1) + ": " + text);
    }

    private static double[] numbers(String text, int count, String shape) {
        String[] parts = text.trim().split("\\s+");
        if (parts.length != count) {
            throw new IllegalArgumentException("Expected " + count + " numbers in " + shape);
        }
        double[] res = new double[count];
        for (int i = 0; i < count; i++) {
            res[i] = Double.parseDouble(parts[i]);
        }
        return res;
    }
}
