package com.bradato.sdk.server.util;

/**
 * Gives stages access to the index schemas of the running configuration; the platform provides it
 * to stages that are {@link com.bradato.sdk.server.component.configuration.SchemaUtilAware}.
 */
public interface SchemaUtil {
}
