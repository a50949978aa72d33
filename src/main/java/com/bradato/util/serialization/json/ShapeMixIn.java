package com.bradato.util.serialization.json;

import java.io.IOException;

import com.bradato.sdk.geo.Shape;
import com.bradato.util.GeometryUtils;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.ser.std.ToStringSerializer;

/**
 * Jackson mix-in for Shape and its kinds: a shape is written as its text, e.g.
 * "CIRCLE(1.0, 2.0, 0.5)" or "POINT(1.5 -2.0)", and read back from it.
 */
@JsonSerialize(using = ToStringSerializer.class)
@JsonDeserialize(using = ShapeMixIn.ShapeDeserializer.class)
public abstract class ShapeMixIn {

    /** Reads a shape from its text. */
    public static class ShapeDeserializer extends JsonDeserializer<Shape> {

        /**
         * Reads the text ToStringSerializer writes, so toString and GeometryUtils.toShape must
         * stay in step.
         */
        @Override
        public Shape deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
            String text = p.getValueAsString();
            try {
                return GeometryUtils.toShape(text);
            } catch (IllegalArgumentException e) {
                // Only IllegalArgumentException becomes an input error. Other exceptions pass
                // through unchanged.
                throw ctxt.weirdStringException(text, Shape.class, e.getMessage());
            }
        }
    }
}
