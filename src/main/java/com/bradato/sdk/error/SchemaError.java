/*
 * Declares the SCHEMA error codes 1 to 12 as constants. ErrorCode registers each under
 * SCHEMA-number and maps deserialized copies back to it.
 */
package com.bradato.sdk.error;

/**
 * Error codes of category SCHEMA.
 */
public final class SchemaError extends ErrorCode {

    private static final long serialVersionUID = 25017243431142L;

    private static final String CATEGORY = "SCHEMA";

    /**
     * Numbering follows declaration order, so a new code goes at 13, at the end. Moving these
     * lines would change which constant a stored number resolves to.
     */
    public static final SchemaError DEPRECATED_PROPERTY = new SchemaError(1);
    public static final SchemaError ILLEGAL_FIELD_VALUE_ERROR = new SchemaError(2);
    public static final SchemaError ILLEGAL_PROPERTY_NAME = new SchemaError(3);
    public static final SchemaError ILLEGAL_PROPERTY_VALUE = new SchemaError(4);
    public static final SchemaError ILLEGAL_SORT_FIELD_ERROR = new SchemaError(5);
    public static final SchemaError INCONSISTENT_ERROR = new SchemaError(6);
    public static final SchemaError REAL_TIME_FIELD_ERROR = new SchemaError(7);
    public static final SchemaError SCHEMA_NOT_SPECIFIED = new SchemaError(8);
    public static final SchemaError UNINDEXED_FIELD_ERROR = new SchemaError(9);
    public static final SchemaError UNKNOWN_FACET_ERROR = new SchemaError(10);
    public static final SchemaError UNKNOWN_FIELD_ERROR = new SchemaError(11);
    /**
     * Example: toString yields SCHEMA-12 for this code, and its hashCode mixes in the number 12.
     */
    public static final SchemaError UNSUPPORTED_FIELD_TYPE = new SchemaError(12);

    private SchemaError(long code) {
        super(CATEGORY, code);
    }
}
