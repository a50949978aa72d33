package com.bradato.util.serialization.json;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * Jackson mix-in for Shape: a shape is written with its class, so points, circles, ellipses,
 * rectangles and polygons read back as what they were.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, include = JsonTypeInfo.As.PROPERTY, property = "@class")
public abstract class ShapeMixIn {
}
