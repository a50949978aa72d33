package com.bradato.util.serialization.json;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * Jackson mix-in for RelevancyFeatureDef: a feature definition is written with its class, so a
 * list of mixed features (term, phrase, field and category boosts) reads back as the same kinds.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, include = JsonTypeInfo.As.PROPERTY, property = "@class")
public abstract class RelevancyFeatureDefMixIn {
}
