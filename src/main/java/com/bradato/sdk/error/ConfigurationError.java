/*
 * Declares the CONFIGURATION error codes as a closed set of constants, numbered 1 to 38. Loading
 * the class runs each constructor, which hands CATEGORY and the number to ErrorCode. That
 * constructor stores the instance in a shared registry keyed by "CATEGORY-number". Later,
 * readResolve uses the same key to swap a deserialized copy for the constant, so callers can
 * compare codes with ==.
 */
package com.bradato.sdk.error;

/**
 * Error codes of category CONFIGURATION.
 */
public final class ConfigurationError extends ErrorCode {

    /**
     * Fixed so that streams written by one build stay readable by another; changing it makes
     * previously serialized codes fail to load.
     */
    private static final long serialVersionUID = 33104761635864L;

    /**
     * Part of every registry key and of toString. Renaming it would change what stored codes
     * resolve to: a serialized CONFIGURATION-8 would no longer find DUPLICATE_NAME and would stay
     * a separate object.
     */
    private static final String CATEGORY = "CONFIGURATION";

    /**
     * Numbers follow declaration order, so inserting a code mid-list shifts every later one. Each
     * number must also stay unique: putIfAbsent keeps only the first constant for a key, so
     * deserialized copies would resolve to that first one and never == a later duplicate.
     */
    public static final ConfigurationError CIRCULAR_FEATURE_DEPENDENCY = new ConfigurationError(1);
    public static final ConfigurationError CLASS_MISSING = new ConfigurationError(2);
    public static final ConfigurationError CLASS_NOT_FOUND = new ConfigurationError(3);
    public static final ConfigurationError COMPONENT_DOES_NOT_EXIST = new ConfigurationError(4);
    public static final ConfigurationError COMPONENT_EXISTS = new ConfigurationError(5);
    public static final ConfigurationError CONTAINS_DYNAMIC_CHANGES = new ConfigurationError(6);
    public static final ConfigurationError DEPRECATED_CONFIGURATION = new ConfigurationError(7);
    public static final ConfigurationError DUPLICATE_NAME = new ConfigurationError(8);
    public static final ConfigurationError FAILED_TO_LOAD_DICTIONARY = new ConfigurationError(9);
    public static final ConfigurationError FIELD_CONFIGURATION_ERROR = new ConfigurationError(10);
    public static final ConfigurationError FIELD_NOT_IN_SCHEMA = new ConfigurationError(11);
    public static final ConfigurationError FILE_ACCESS_FAILED = new ConfigurationError(12);
    /**
     * Example: GENERAL_ERROR.toString() gives CONFIGURATION-13, and a deserialized
     * CONFIGURATION-13 resolves back to this instance.
     */
    public static final ConfigurationError GENERAL_ERROR = new ConfigurationError(13);
    public static final ConfigurationError INCOMPATIBLE_CONFIGURATION = new ConfigurationError(14);
    public static final ConfigurationError INVALID_BEAN_NAME = new ConfigurationError(15);
    public static final ConfigurationError INVALID_CLASS = new ConfigurationError(16);
    public static final ConfigurationError INVALID_COMMAND_LINE_PARAMETER = new ConfigurationError(17);
    public static final ConfigurationError INVALID_COMPONENT_NAME = new ConfigurationError(18);
    public static final ConfigurationError INVALID_COMPONENT_STAGE_TYPE = new ConfigurationError(19);
    public static final ConfigurationError INVALID_COMPONENT_TYPE = new ConfigurationError(20);
    public static final ConfigurationError INVALID_CONFIGURATION = new ConfigurationError(21);
    public static final ConfigurationError INVALID_CONFIGURATION_SERVER_COUNT = new ConfigurationError(22);
    public static final ConfigurationError INVALID_INPUT_TYPE = new ConfigurationError(23);
    public static final ConfigurationError INVALID_LICENSE = new ConfigurationError(24);
    public static final ConfigurationError INVALID_PROPERTY_NAME = new ConfigurationError(25);
    public static final ConfigurationError INVALID_PROPERTY_VALUE = new ConfigurationError(26);
    public static final ConfigurationError INVALID_WORKFLOW_TYPE = new ConfigurationError(27);
    public static final ConfigurationError MISSING_COMMAND_LINE_PARAMETER = new ConfigurationError(28);
    public static final ConfigurationError MISSING_PROPERTY = new ConfigurationError(29);
    public static final ConfigurationError NODESET_DOES_NOT_EXIST = new ConfigurationError(30);
    public static final ConfigurationError NODE_DOES_NOT_EXIST = new ConfigurationError(31);
    public static final ConfigurationError NO_DEFAULT_ROUTE = new ConfigurationError(32);
    public static final ConfigurationError REJOINING_SPLITTER_REUSED_IN_WORKFLOWS = new ConfigurationError(33);
    public static final ConfigurationError REQUIRED_FEATURE_MISSING = new ConfigurationError(34);
    public static final ConfigurationError SCHEMA_DOES_NOT_EXIST = new ConfigurationError(35);
    public static final ConfigurationError SCHEMA_EXISTS = new ConfigurationError(36);
    public static final ConfigurationError UNKNOWN_DISTRIBUTION_SCHEME = new ConfigurationError(37);
    public static final ConfigurationError WORKFLOW_DOES_NOT_EXIST = new ConfigurationError(38);

    /**
     * Private, so code outside this class can only use the constants above and cannot mint new
     * numbers in this category.
     */
    private ConfigurationError(long code) {
        super(CATEGORY, code);
    }
}
