package com.bradato.util.serialization.json;

import java.io.IOException;
import java.util.List;

import com.bradato.sdk.search.relevancy.PhraseBoostFeature;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * Jackson mix-in for PhraseBoostFeature: a feature is made from its name, its other properties are
 * set after, and its scope boosts are read from their name, boost and completeness.
 */
public abstract class PhraseBoostFeatureMixIn {

    /**
     * The parameter binds to the JSON property "name". The body never runs, since a mix-in only
     * lends its annotations.
     */
    @JsonCreator
    PhraseBoostFeatureMixIn(@JsonProperty("name") String name) {
    }

    /**
     * contentUsing applies the deserializer to each element of the list, not to the list itself.
     */
    @JsonDeserialize(contentUsing = ScopeBoostDeserializer.class)
    public abstract List<PhraseBoostFeature.ScopeBoost> getScopeBoosts();

    /** Reads a scope boost written by its getters. */
    public static class ScopeBoostDeserializer extends JsonDeserializer<PhraseBoostFeature.ScopeBoost> {

        @Override
        public PhraseBoostFeature.ScopeBoost deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
            JsonNode node = p.getCodec().readTree(p);
            JsonNode name = node.get("name");
            // A missing or null name gives null. A missing or non-numeric boost or completeness
            // gives 0 through asInt.
            return new PhraseBoostFeature.ScopeBoost(name == null || name.isNull() ? null : name.asText(),
                    node.path("boost").asInt(), node.path("completeness").asInt());
        }
    }
}
