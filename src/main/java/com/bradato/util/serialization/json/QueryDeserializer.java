/*
 * Jackson deserializer for a query carried as a JSON string of XML. The text goes through the
 * shared XMLSerializer, and empty text gives null. Both a failed read and a result that is not a
 * Query are reported as Jackson input errors.
 */
package com.bradato.util.serialization.json;

import java.io.IOException;

import com.bradato.sdk.search.query.Query;
import com.bradato.util.XMLSerializer;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

/**
 * Reads the query written by {@link QuerySerializer}.
 */
public class QueryDeserializer extends JsonDeserializer<Query> {

    @Override
    public Query deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
        String xml = p.getValueAsString();
        if (xml == null || xml.isEmpty()) {
            return null;
        }
        Object value;
        try {
            value = XMLSerializer.getInstance().deserialize(xml);
        } catch (ClassNotFoundException | RuntimeException e) {
            throw ctxt.weirdStringException(xml, Query.class, "not a serialized query: " + e.getMessage());
        }
        // The XML reader returns a plain Object, so a well-formed document of another type must be
        // refused here.
        if (!(value instanceof Query)) {
            throw ctxt.weirdStringException(xml, Query.class, "not a serialized query");
        }
        return (Query) value;
    }
}
