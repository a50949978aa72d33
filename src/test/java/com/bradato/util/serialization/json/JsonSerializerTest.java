/*
 * Registers Locale and BradatoPrincipal serializers and deserializers, plus mix-ins for relevancy
 * models, feature definitions and shapes, with JsonSerializer. It then builds one ObjectMapper
 * that every test shares. The tests round-trip relevancy models and feature definitions, shapes
 * written as their text form, and principals whose password is left out of the JSON.
 */
package com.bradato.util.serialization.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Locale;

import org.junit.BeforeClass;
import org.junit.Test;

import com.bradato.sdk.geo.Circle;
import com.bradato.sdk.geo.Point;
import com.bradato.sdk.geo.Polygon;
import com.bradato.sdk.geo.Shape;
import com.bradato.sdk.search.relevancy.PhraseBoostFeature;
import com.bradato.sdk.search.relevancy.RelevancyFeatureDef;
import com.bradato.sdk.search.relevancy.RelevancyModel;
import com.bradato.sdk.search.relevancy.ScoreMode;
import com.bradato.sdk.search.relevancy.TermBoostFeature;
import com.bradato.sdk.security.BradatoPrincipal;
import com.bradato.sdk.security.BradatoRole;
import com.fasterxml.jackson.databind.ObjectMapper;

public class JsonSerializerTest {

    /**
     * Built once in register and shared by all tests, read-only after that.
     */
    private static ObjectMapper mapper;

    /** Registers what the platform's serialization set-up registers for these types. */
    @BeforeClass
    public static void register() {
        // Every registration comes before createObjectMapper at the end of this method.
        JsonSerializer.addSerializer(Locale.class, new LocaleSerializer());
        JsonSerializer.addDeserializer(Locale.class, new LocaleDeserializer());
        JsonSerializer.addMixIn(RelevancyModel.class, RelevancyModelMixIn.class);
        JsonSerializer.addMixIn(RelevancyFeatureDef.class, RelevancyFeatureDefMixIn.class);
        JsonSerializer.addMixIn(TermBoostFeature.class, TermBoostFeatureMixIn.class);
        JsonSerializer.addMixIn(PhraseBoostFeature.class, PhraseBoostFeatureMixIn.class);
        JsonSerializer.addSerializer(BradatoPrincipal.class, new PrincipalSerializer());
        JsonSerializer.addDeserializer(BradatoPrincipal.class, new PrincipalDeserializer());
        JsonSerializer.addMixIn(Shape.class, ShapeMixIn.class);
        mapper = JsonSerializer.createObjectMapper();
    }

    @Test
    public void relevancyModelsAndFeatureDefinitionsRoundTrip() throws Exception {
        RelevancyModel model = new RelevancyModel("news#3");
        model.setVersion(3);
        model.addWeight("titleBoost", 1.5f);
        model.setOption("trainer", "liblinear");
        // Written as bytes and read straight back, checking the name, version, one weight and one
        // option.
        RelevancyModel back = mapper.readValue(mapper.writeValueAsBytes(model), RelevancyModel.class);
        assertEquals("news#3", back.getName());
        assertEquals(3, back.getVersion());
        assertEquals(Float.valueOf(1.5f), back.getWeights().get("titleBoost"));
        assertEquals("liblinear", back.getOption("trainer"));

        PhraseBoostFeature phrase = new PhraseBoostFeature("titlePhrase");
        phrase.setField("title");
        phrase.setDistance(2);
        // Picks the first ScoreMode constant by its name.
        phrase.setScoreMode(ScoreMode.valueOf(ScoreMode.values()[0].name()));
        phrase.addScopeBoost(new PhraseBoostFeature.ScopeBoost("h1", 150, 100));
        // Although the requested type is the base RelevancyFeatureDef, the cast below succeeds, so
        // the concrete subtype is recovered from the JSON itself.
        RelevancyFeatureDef def = mapper.readValue(mapper.writeValueAsString(phrase), RelevancyFeatureDef.class);
        PhraseBoostFeature p = (PhraseBoostFeature) def;
        assertEquals("titlePhrase", p.getName());
        assertEquals(2, p.getDistance());
        assertEquals(150, p.getScopeBoosts().get(0).getBoost());

        TermBoostFeature term = new TermBoostFeature("terms");
        term.setField("text");
        assertEquals("text", ((TermBoostFeature) mapper.readValue(mapper.writeValueAsString(term), RelevancyFeatureDef.class)).getField());
    }

    @Test
    public void shapesAreWrittenAsTheirText() throws Exception {
        Polygon polygon = new Polygon(3);
        polygon.addPoint(0, 0);
        polygon.addPoint(10, 0);
        polygon.addPoint(0, 10);
        for (Shape s : new Shape[] { new Circle(1, 2, 0.5), polygon, new Point(1.5, -2) }) {
            String json = mapper.writeValueAsString(s);
            // Each shape is serialized as a single JSON string holding its toString text, e.g. the
            // point as "POINT(1.5 -2.0)".
            assertEquals('"' + s.toString() + '"', json);
            // Reading through the base type Shape still yields a shape equal to the original.
            assertEquals(s, mapper.readValue(json, Shape.class));
        }
        // The text form can be parsed directly, without first being produced by the serializer.
        assertEquals(new Point(1.5, -2), mapper.readValue("\"POINT(1.5 -2.0)\"", Point.class));
    }

    @Test
    public void principalsLeaveTheirPasswordBehind() throws Exception {
        BradatoPrincipal principal = new BradatoPrincipal("ldap", "u1", "Jane", BradatoPrincipal.PrincipalType.USER);
        principal.setPassword("secret");
        principal.addRole(new BradatoRole("admin"));
        String json = mapper.writeValueAsString(principal);
        // The password set above must not appear anywhere in the JSON.
        assertFalse(json.contains("secret"));
        BradatoPrincipal back = mapper.readValue(json, BradatoPrincipal.class);
        // The principal still compares equal after the round trip, even without its password.
        assertEquals(principal, back);
        assertEquals("Jane", back.getName());
        assertTrue(back.getRoles().contains(new BradatoRole("admin")));
        // Locale uses the registered LocaleSerializer and LocaleDeserializer pair.
        assertEquals(Locale.US, mapper.readValue(mapper.writeValueAsString(Locale.US), Locale.class));
    }
}
