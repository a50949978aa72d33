/*
 * A Jackson mix-in for Signal. When it is registered as Signal's mix-in, the annotations on these
 * abstract getters take effect on Signal's own getters without changing that class. getTTL is
 * exposed as "ttl" and dropped when false. The remaining overridden getters are included unless
 * null, and isValid is never serialized. For getters that return primitives such as long or
 * double, NON_NULL excludes nothing, because the value is never null and so is always written.
 */
package com.bradato.util.serialization.json;

import com.bradato.sdk.search.relevancy.RelevancyFeatureVector;
import com.bradato.sdk.search.relevancy.Signal;
import com.bradato.sdk.security.BradatoPrincipal;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Locale;

public abstract class SignalMixIn extends Signal {
    
    /**
     * NON_DEFAULT on a boolean leaves "ttl" out whenever the value is false.
     */
    @JsonProperty("ttl") @JsonInclude(Include.NON_DEFAULT)
    public abstract boolean getTTL();
    
    /**
     * Object-typed getters like this one are omitted from the JSON when they return null.
     */
    @Override
    @JsonProperty @JsonInclude(Include.NON_NULL)
    public abstract BradatoPrincipal getPrincipal();
    
    @Override 
    @JsonProperty @JsonInclude(Include.NON_NULL)
    public abstract String getDocId();
    
    /**
     * The return type is primitive, so this field is always present in the output.
     */
    @Override 
    @JsonProperty @JsonInclude(Include.NON_NULL)
    public abstract long getDocOrdinal();
    
    @Override 
    @JsonProperty @JsonInclude(Include.NON_NULL)
    public abstract RelevancyFeatureVector getFeatureVector();

    @Override 
    @JsonProperty @JsonInclude(Include.NON_NULL)
    public abstract String getQuery();
    
    @Override 
    @JsonProperty @JsonInclude(Include.NON_NULL)
    public abstract Locale getLocale();
    
    @Override 
    @JsonProperty @JsonInclude(Include.NON_NULL)
    public abstract String getRelevancyModelName();
    
    @Override 
    @JsonProperty @JsonInclude(Include.NON_NULL)
    public abstract long getRelevancyModelVersion();
    
    /**
     * A null array is omitted, while an empty array is still written.
     */
    @Override 
    @JsonProperty @JsonInclude(Include.NON_NULL)
    public abstract String[] getRelevancyModelNames();
    
    @Override 
    @JsonProperty @JsonInclude(Include.NON_NULL)
    public abstract long getQueryTimestamp();
    
    @Override 
    @JsonProperty @JsonInclude(Include.NON_NULL)
    public abstract long getSignalTimestamp();
    
    @Override 
    @JsonProperty @JsonInclude(Include.NON_NULL)
    public abstract String getType();
    
    @Override 
    @JsonProperty @JsonInclude(Include.NON_NULL)
    public abstract double getWeight();
    
    /**
     * JsonIgnore keeps isValid out of the written JSON and out of property binding on read.
     */
    @Override @JsonIgnore
    public abstract boolean isValid();

}
