package com.bradato.sdk.server.component.configuration;

import com.bradato.sdk.server.util.SchemaUtil;

/**
 * A stage given the schema helper, again whenever the configuration changes.
 */
public interface SchemaUtilAware {

    /**
     * Not only called at start: called again whenever the configuration changes.
     */
    void updateSchemaUtil(SchemaUtil schemaUtil);
}
