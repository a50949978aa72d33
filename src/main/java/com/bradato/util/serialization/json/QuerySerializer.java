package com.bradato.util.serialization.json;

import java.io.IOException;

import com.bradato.sdk.search.query.Query;
import com.bradato.util.XMLSerializer;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;

/**
 * Writes a query tree as a JSON string holding its XML form (see {@link XMLSerializer}), which
 * keeps every query class and parameter.
 */
public class QuerySerializer extends com.fasterxml.jackson.databind.JsonSerializer<Query> {

    @Override
    public void serialize(Query value, JsonGenerator gen, SerializerProvider serializers) throws IOException {
        // The XML keeps the concrete query classes, which plain JSON would lose. QueryDeserializer
        // reads this string back.
        gen.writeString(XMLSerializer.getInstance().serialize(value));
    }
}
