/*
 * Registers the platform's codecs, the null-message converter and the JSON handling for API types
 * once, when the class is loaded. The JSON handling takes three forms: matched serializer and
 * deserializer pairs, string serialization, and annotation mix-ins. Because everything runs in a
 * static initializer, the registrations take effect the first time the class is loaded, and
 * extending ApiInit gives access to registerConverter.
 */
package com.bradato.platform;

import com.bradato.lucene.codecs.CodecUtils;
import com.bradato.platform.util.serialization.NullMessageConverter;
import com.bradato.sdk.geo.Shape;
import com.bradato.sdk.search.facet.FacetRange;
import com.bradato.sdk.search.fields.FieldExpression;
import com.bradato.sdk.search.query.Query;
import com.bradato.sdk.search.relevancy.PhraseBoostFeature;
import com.bradato.sdk.search.relevancy.RelevancyFeatureDef;
import com.bradato.sdk.search.relevancy.RelevancyFeatureVector;
import com.bradato.sdk.search.relevancy.RelevancyModel;
import com.bradato.sdk.search.relevancy.Signal;
import com.bradato.sdk.search.relevancy.TermBoostFeature;
import com.bradato.sdk.security.BradatoPrincipal;
import com.bradato.util.serialization.ApiInit;
import com.bradato.util.serialization.json.FacetRangeSerialization;
import com.bradato.util.serialization.json.FieldExpressionDeserializer;
import com.bradato.util.serialization.json.JsonSerializer;
import com.bradato.util.serialization.json.LocaleDeserializer;
import com.bradato.util.serialization.json.LocaleSerializer;
import com.bradato.util.serialization.json.PhraseBoostFeatureMixIn;
import com.bradato.util.serialization.json.PrincipalDeserializer;
import com.bradato.util.serialization.json.PrincipalSerializer;
import com.bradato.util.serialization.json.QueryDeserializer;
import com.bradato.util.serialization.json.QuerySerializer;
import com.bradato.util.serialization.json.RelevancyFeatureDefMixIn;
import com.bradato.util.serialization.json.RelevancyModelMixIn;
import com.bradato.util.serialization.json.ShapeMixIn;
import com.bradato.util.serialization.json.SignalMixIn;
import com.bradato.util.serialization.json.TermBoostFeatureMixIn;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Locale;

/**
 * Initializes codecs, message converters and JSON serializers used by the platform.
 */
public class BradatoInit extends ApiInit {

  static {
    // Codec setup runs first, before any converter or serializer is registered.
    CodecUtils.initialize();
    // converter for null messages
    registerConverter(NullMessageConverter.class);

    // json serializers
    JsonSerializer.serializeToString(BigInteger.class);
    // BigInteger and BigDecimal are both registered for string serialization, as are
    // FieldExpression and RelevancyFeatureVector further down.
    JsonSerializer.serializeToString(BigDecimal.class);
    // Query, Locale, FacetRange and BradatoPrincipal each get a matched serializer and
    // deserializer pair, so a value written by one can be read back by the other.
    JsonSerializer.addSerializer(Query.class, new QuerySerializer());
    JsonSerializer.addDeserializer(Query.class, new QueryDeserializer());
    JsonSerializer.addSerializer(Locale.class, new LocaleSerializer());
    JsonSerializer.addDeserializer(Locale.class, new LocaleDeserializer());
    JsonSerializer.addSerializer(FacetRange.class, new FacetRangeSerialization.FacetRangeSerializer());
    JsonSerializer.addDeserializer(FacetRange.class, new FacetRangeSerialization.FacetRangeDeserializer());
    // FieldExpression is written through string serialization but read back with a dedicated
    // deserializer, so the two must agree on the textual form.
    JsonSerializer.serializeToString(FieldExpression.class);
    JsonSerializer.addDeserializer(FieldExpression.class, new FieldExpressionDeserializer());
    // The relevancy types (model, feature definition, term and phrase boost features, signal) use
    // mix-in classes rather than custom serializers, so their JSON mapping is kept outside the
    // model classes.
    JsonSerializer.addMixIn(RelevancyModel.class, RelevancyModelMixIn.class);
    JsonSerializer.addMixIn(RelevancyFeatureDef.class, RelevancyFeatureDefMixIn.class);
    JsonSerializer.addMixIn(TermBoostFeature.class, TermBoostFeatureMixIn.class);
    JsonSerializer.addMixIn(PhraseBoostFeature.class, PhraseBoostFeatureMixIn.class);
    JsonSerializer.addMixIn(Signal.class, SignalMixIn.class);
    // RelevancyFeatureVector gets only string serialization here; no deserializer is added for it
    // in this block.
    JsonSerializer.serializeToString(RelevancyFeatureVector.class);
    JsonSerializer.addSerializer(BradatoPrincipal.class, new PrincipalSerializer());
    JsonSerializer.addDeserializer(BradatoPrincipal.class, new PrincipalDeserializer());
    // Shape, like the relevancy types, is mapped through a mix-in.
    JsonSerializer.addMixIn(Shape.class, ShapeMixIn.class);
  }

}
