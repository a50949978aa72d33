package com.bradato.util.serialization.json;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Jackson mix-in for TermBoostFeature: a feature is made from its name, and its other properties
 * are set after.
 */
public abstract class TermBoostFeatureMixIn {

    @JsonCreator
    TermBoostFeatureMixIn(@JsonProperty("name") String name) {
    }
}
