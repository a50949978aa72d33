/*
 * Jackson serializer that writes a Locale as the JSON string of Locale.toString(), so the US
 * English locale gives "en_US", the form LocaleDeserializer reads back.
 */
package com.bradato.util.serialization.json;

import java.io.IOException;
import java.util.Locale;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;

/**
 * Writes a locale as its text, e.g. "en_US".
 */
public class LocaleSerializer extends com.fasterxml.jackson.databind.JsonSerializer<Locale> {

    @Override
    public void serialize(Locale value, JsonGenerator gen, SerializerProvider serializers) throws IOException {
        gen.writeString(value.toString());
    }
}
