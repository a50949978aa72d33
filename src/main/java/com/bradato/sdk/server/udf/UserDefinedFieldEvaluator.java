package com.bradato.sdk.server.udf;

import com.bradato.sdk.search.fields.UserDefinedField;

/**
 * Computes a user-defined field. An evaluator is made for each use, configured once with the types
 * of its arguments, then evaluated for each document. Implementations need a public constructor
 * without arguments.
 */
public interface UserDefinedFieldEvaluator {

    /**
     * @throws IllegalArgumentException when the arguments do not fit the field
     */
    void configure(UserDefinedFieldContext context, UserDefinedField field, ArgumentInfo[] args);

    /**
     * Called for each document after configure; input has one entry for each argument that
     * configure was given.
     */
    void evaluate(OutputValue output, InputValue[] input);
}
