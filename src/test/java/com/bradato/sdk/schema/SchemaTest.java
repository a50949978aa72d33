/*
 * Tests Schema field lookup, ordering and defaults, SchemaField typed properties and name
 * matching, and the XML round trip of a schema. Lookups ignore case and, when no static field
 * matches, try dynamic fields whose names are patterns such as "*_s". The lookup checks run both
 * with and without the dynamic lookup cache.
 */
package com.bradato.sdk.schema;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.bradato.util.XMLSerializer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class SchemaTest {

  /**
   * Builds a schema with two static fields, content and Title, two dynamic patterns, and content
   * as the default search field.
   */
  private static Schema schema() {
    Schema schema = new Schema("default");
    schema.setDefaultSearchField("content");
    schema.addField(new SchemaField("content", SchemaField.Type.TEXT));
    schema.addField(new SchemaField("Title", SchemaField.Type.STRING));
    schema.addField(new SchemaField("*_s", SchemaField.Type.STRING));
    schema.addField(new SchemaField("*_i", SchemaField.Type.INTEGER));
    return schema;
  }

  @Test
  public void lookupsIgnoreCaseThenTryDynamicFields() {
    // Every check runs once without and once with cached dynamic lookups, so both paths must give
    // the same answers.
    for (boolean cached : new boolean[] { false, true }) {
      Schema schema = schema();
      schema.setCacheDynamicFieldLookups(cached);
      assertEquals("Title", schema.getField("title").getName());
      assertEquals("*_s", schema.getField("color_s").getName());
      // Pattern matching ignores case too, and the field returned is the dynamic one.
      assertTrue(schema.getField("color_S").isDynamic());
      assertEquals(SchemaField.Type.INTEGER, schema.getField("size_i").getType());
      assertNull(schema.getField("size_x"));
      // The repeated miss checks that a second lookup of an unknown name still gives null, which
      // matters once caching is on.
      assertNull(schema.getField("size_x"));
      assertTrue(schema.containsField("TITLE"));
      // containsField looks at static fields: a name that matches only a pattern is not contained.
      assertFalse(schema.containsField("color_s"));
      // a pattern name itself is no static field, so it matches no other pattern
      assertNull(schema.getField("*_s_i"));
    }
  }

  @Test
  public void addingAFieldOfTheSameNameReplacesItInPlace() {
    Schema schema = schema();
    SchemaField title = new SchemaField("TITLE", SchemaField.Type.TEXT);
    // Names match ignoring case, so TITLE replaces Title; iteration shows it keeps Title's second
    // place, with the new spelling.
    schema.addField(title);
    assertSame(title, schema.getField("title"));
    List<String> names = new ArrayList<String>();
    for (SchemaField f : schema) {
      names.add(f.getName());
    }
    assertEquals("[content, TITLE, *_s, *_i]", names.toString());
  }

  @Test
  public void defaultSearchFieldStandsInForNoField() {
    Schema schema = schema();
    // A null or empty name resolves to the default search field; other names are returned
    // unchanged, keeping their case.
    assertEquals("content", schema.resolveFieldName(null));
    assertEquals("content", schema.resolveFieldName(""));
    assertEquals("title", schema.resolveFieldName("title"));
    // It reports true for null and false for "content", so it tests for a missing name rather than
    // comparing with a schema's default.
    assertTrue(Schema.isDefaultSearchField(null));
    assertFalse(Schema.isDefaultSearchField("content"));
  }

  @Test
  public void fieldPropertiesFallBackToTheirDefaults() {
    SchemaField f = new SchemaField("f", SchemaField.Type.STRING);
    f.setProperty("highlight.numFragments", "5");
    f.setProperty("facet.outlierFactor", "x");
    f.setProperty("highlight.enabled", "TRUE");
    // Typed getters parse the stored text: "5" gives 5, "x" is no double so the default 2.0 is
    // used, "TRUE" reads as true, and an unset name gives its default.
    assertEquals(5, f.getProperty("highlight.numFragments", 3));
    assertEquals(2.0, f.getProperty("facet.outlierFactor", 2.0), 0);
    assertTrue(f.getProperty("highlight.enabled", false));
    assertEquals("soft", f.getProperty("facet.cachePolicy", "soft"));
    // STRING fields are not tokenized; TEXT fields are.
    assertFalse(f.isTokenized());
    assertTrue(new SchemaField("t", SchemaField.Type.TEXT).isTokenized());

    SchemaField dyn = new SchemaField("*_txt", SchemaField.Type.TEXT);
    // The pattern matches names ending in _txt ignoring case, but bare "txt" lacks the underscore;
    // static fields match their name ignoring case, and a name with "*" is not a valid static
    // field.
    assertTrue(dyn.isSameField("body_TXT"));
    assertFalse(dyn.isSameField("txt"));
    assertTrue(f.isSameField("F"));
    assertFalse(SchemaField.isValidStaticField("a*"));
  }

  @Test
  public void schemaSurvivesTheWireFormat() throws Exception {
    Schema schema = schema();
    // Included fields, schema properties and a user-defined field are set so that each part of the
    // schema is checked after the round trip.
    schema.getField("content").addIncludedField("Title");
    schema.getProperties().put("index.tokenizer", "default");
    schema.addUserDefinedField(new UserDefinedFieldDef("myUdf", "com.example.Udf", SchemaField.Type.DOUBLE));

    XMLSerializer xml = XMLSerializer.getInstance();
    // Serializes to XML and reads back a new Schema object.
    Schema back = (Schema) xml.deserialize(xml.serialize(schema));

    assertEquals("content", back.getDefaultSearchField());
    assertEquals("*_s", back.getField("x_s").getName());
    // The copy still ignores case for static and user-defined field lookups, and dynamic matching
    // still works.
    assertEquals(1, back.getField("CONTENT").getIncludedFieldCount());
    assertEquals("default", back.getProperties().get("index.tokenizer"));
    assertEquals(SchemaField.Type.DOUBLE, back.getUserDefinedField("MYUDF").getType());
  }
}
