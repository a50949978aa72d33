/*
 * Converts FacetRange to and from JSON with Jackson. The serializer writes the label and then each
 * bound. A Date bound goes under minDate or maxDate as epoch milliseconds, and any other bound
 * goes under min or max as a number written from its toString text. The deserializer reverses
 * this. For each bound, the Date-named field wins when present, then the plain field, and a bound
 * with neither field is left unset. For example, a minimum of new Date(1000) becomes
 * "minDate":1000 and reads back as new Date(1000).
 */
package com.bradato.util.serialization.json;

import com.bradato.sdk.search.facet.FacetRange;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;
import java.util.Date;

public class FacetRangeSerialization {
    
    public static class FacetRangeSerializer extends JsonSerializer<FacetRange> {
        
        @Override
        public void serialize(FacetRange value, JsonGenerator gen, SerializerProvider serializers) throws IOException, JsonProcessingException {
            gen.writeStartObject();
            
            gen.writeObjectField("label", value.getLabel());

            // Both bounds must be non-null here, since the non-Date branch calls toString on them.
            if (value.getMinValue() instanceof Date) {
                gen.writeNumberField("minDate", ((Date)(value.getMinValue())).getTime());
            } else {
                gen.writeFieldName("min");
                // writeNumber with a String writes the text as given, so a minimum of 2.5 appears
                // as "min":2.5 without quotes.
                gen.writeNumber(value.getMinValue().toString());
            }
            
            if (value.getMaxValue() instanceof Date) {
                gen.writeNumberField("maxDate", ((Date)(value.getMaxValue())).getTime());
            } else {
                gen.writeFieldName("max");
                gen.writeNumber(value.getMaxValue().toString());
            }            
            
            gen.writeEndObject();
        }

    }
    public static class FacetRangeDeserializer extends JsonDeserializer<FacetRange> {
        @Override
        public FacetRange deserialize(JsonParser p, DeserializationContext ctxt) throws IOException, JsonProcessingException {
            // Reading the whole object as a tree lets the fields be looked up by name in any
            // order.
            JsonNode node = p.getCodec().readTree(p);

            // The label field must be present, because asText is called on the looked-up node
            // directly.
            FacetRange value = new FacetRange(
                    node.get("label").asText());

            JsonNode minDate = node.get("minDate");
            JsonNode min = node.get("min");
            JsonNode maxDate = node.get("maxDate");
            JsonNode max = node.get("max");
            // minDate is checked before min, so if both appear the bound becomes a Date.
            if (minDate != null) {
                value.setMinValue(new Date(minDate.asLong()));
            } else if (min != null) {
                value.setMinValue(min.numberValue());
            }

            // The maximum follows the same precedence as the minimum, independently of it.
            if (maxDate != null) {               
                value.setMaxValue(new Date(maxDate.asLong()));
            } else if (max != null) {
                value.setMaxValue(max.numberValue());
            }           

            return value;
        }

    }
}
