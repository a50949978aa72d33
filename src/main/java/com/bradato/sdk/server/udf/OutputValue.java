package com.bradato.sdk.server.udf;

import com.bradato.sdk.geo.Shape;

import java.math.BigDecimal;

/**
 * Receives the values a user-defined field computes for the current document, added with the
 * method that fits the field's type.
 */
public interface OutputValue {

    void addBoolean(boolean value);

    void addInteger(int value);

    void addLong(long value);

    void addFloat(float value);

    void addDouble(double value);

    void addDecimal(BigDecimal value);

    /**
     * @param value the date in milliseconds since the epoch
     */
    void addDate(long value);

    void addString(String value);

    /**
     * Takes the point's x and y coordinates instead of a Point object.
     */
    void addPoint(double x, double y);

    void addShape(Shape value);
}
