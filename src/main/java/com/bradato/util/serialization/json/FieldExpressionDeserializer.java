/*
 * Jackson deserializer that turns a JSON string value into a field expression by handing the text
 * to FieldExpressionParsers. Missing or empty text yields null, and any runtime failure of the
 * parser is reported as a Jackson input error naming the text.
 */
package com.bradato.util.serialization.json;

import java.io.IOException;

import com.bradato.sdk.search.fields.FieldExpression;
import com.bradato.util.parser.FieldExpressionParsers;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

/**
 * Reads a field expression from its text, as written by its toString().
 */
public class FieldExpressionDeserializer extends JsonDeserializer<FieldExpression> {

    @Override
    public FieldExpression deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
        String text = p.getValueAsString();
        // An empty string counts as no value, so no parse is attempted for it.
        if (text == null || text.isEmpty()) {
            return null;
        }
        try {
            return FieldExpressionParsers.parse(text);
        } catch (RuntimeException e) {
            // The parser's message is kept, but the failure becomes a Jackson mapping error for
            // the caller.
            throw ctxt.weirdStringException(text, FieldExpression.class, "not a field expression: " + e.getMessage());
        }
    }
}
