package com.bradato.util.serialization.json;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * Jackson mix-in for RelevancyFeatureDef: a feature definition is written with its class, so a
 * definition read as a RelevancyFeatureDef comes back as the kind it was (term, phrase, field or
 * category boost).
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, include = JsonTypeInfo.As.PROPERTY, property = "@class")
public abstract class RelevancyFeatureDefMixIn {
}
