package com.bradato.sdk.server.udf;

import com.bradato.sdk.schema.SchemaField;
import com.bradato.sdk.search.fields.FieldExpression;

/**
 * Describes one argument of a user-defined field: its expression and the type of its values.
 */
public interface ArgumentInfo {

    /**
     * The type that decides which InputValue getter reads this argument.
     */
    SchemaField.Type getType();

    FieldExpression getField();
}
