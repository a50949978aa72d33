package com.bradato.util.serialization.json;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Jackson mix-in for PhraseBoostFeature: a feature is made from its name, and its scope boosts
 * and other properties are set after.
 */
public abstract class PhraseBoostFeatureMixIn {

    @JsonCreator
    PhraseBoostFeatureMixIn(@JsonProperty("name") String name) {
    }
}
