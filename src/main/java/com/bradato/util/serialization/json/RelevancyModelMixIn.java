package com.bradato.util.serialization.json;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Jackson mix-in for RelevancyModel: a model is made from its name, and its other properties are
 * set after.
 */
public abstract class RelevancyModelMixIn {

    /**
     * The parameter binds to the JSON property "name". The body never runs, only the annotations
     * count.
     */
    @JsonCreator
    RelevancyModelMixIn(@JsonProperty("name") String name) {
    }
}
