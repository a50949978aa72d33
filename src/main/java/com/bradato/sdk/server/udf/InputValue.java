package com.bradato.sdk.server.udf;

import com.bradato.sdk.geo.Point;
import com.bradato.sdk.geo.Shape;

import java.math.BigDecimal;

/**
 * The values of one argument of a user-defined field for the current document, read with the
 * getter that fits the argument's type.
 */
public interface InputValue {

    /**
     * @return the number of values
     */
    int size();

    /**
     * Indexes run from 0 to size() - 1; use only the getter that fits the argument's type.
     */
    boolean getBoolean(int index);

    int getInteger(int index);

    long getLong(int index);

    float getFloat(int index);

    double getDouble(int index);

    BigDecimal getDecimal(int index);

    /**
     * @return the date in milliseconds since the epoch
     */
    long getDate(int index);

    String getString(int index);

    Point getPoint(int index);

    Shape getShape(int index);
}
