package com.bradato.util.serialization;

/**
 * Marks a type that {@link com.bradato.util.XMLSerializer} writes field by field with its default
 * reflection converter, even where a registered converter would take it otherwise (e.g. the
 * converter of the Java serialization methods for {@link java.io.Serializable} types that have
 * them).
 */
public interface UseDefaultConverter {
}
