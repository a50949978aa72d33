package com.bradato.util.serialization.json;

import java.io.IOException;
import java.util.Locale;

import com.bradato.util.LocaleUtils;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

/**
 * Reads a locale from its text, e.g. "en_US" or "en-US"; an empty text gives null.
 */
public class LocaleDeserializer extends JsonDeserializer<Locale> {

    @Override
    public Locale deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
        // Both separators and the empty text are handled by LocaleUtils.parseLocale.
        return LocaleUtils.parseLocale(p.getValueAsString());
    }
}
