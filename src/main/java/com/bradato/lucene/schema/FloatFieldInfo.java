/*
 * Float field definition: converts incoming values (a Float, any other Number, or text) to float
 * and gives the NumberFieldInfo hooks what they need: sortable bytes, bit patterns, trie fields,
 * cached FloatField values, range spans and facet term collectors. The trie field and range types
 * used here are the int-based ones that IntegerFieldInfo also uses, passed float values. Every
 * conversion narrows through floatValue, so a double such as 0.1 is kept as the nearest float.
 */
package com.bradato.lucene.schema;

import com.bradato.lucene.NumberUtils;
import com.bradato.lucene.document.cache.FloatField;
import com.bradato.lucene.index.document.IntTrieField;
import com.bradato.lucene.search.facet.FloatTerms;
import com.bradato.lucene.search.spans.IntegerRange;
import com.bradato.lucene.util.resources.Resources;

import org.apache.lucene.util.BytesRef;

/**
 * Float implementation of {@link FieldDef}
 */
public final class FloatFieldInfo extends NumberFieldInfo<Float> {
  
  
  /**
   * Constructor
   * 
   * @param name field name
   * @param properties properties
   */
  public FloatFieldInfo(final String name, final FieldProperties properties) {
    super(FieldType.FLOAT, name, properties);
  }
  
  @Override
  public FieldType getType() {
    return FieldType.FLOAT;
  } 

  @Override
  protected BytesRef encodeNumeric(final Number value) {
    return NumberUtils.encodeFloat(value.floatValue());
  }

  @Override
  public long encodeBits(Number value) {
    // Raw bits keep each NaN pattern as it is, and the int is sign-extended to long, so any
    // negative float gives a negative long.
    return Float.floatToRawIntBits(value.floatValue());
  }

  @Override
  public Float toNumber(final Object value) {
    if(value == null) return null;
    // Optimize to save creating string
    if(value instanceof Float) return (Float)value;
    if(value instanceof Number) return ((Number)value).floatValue();

    final String str = value.toString();
    // Empty text means no value; other text goes to Float.parseFloat, which throws
    // NumberFormatException on text it cannot read.
    return (str.length() == 0) ? null : Float.parseFloat(str);
  }

  /**
   * Query range span term
   * 
   * @param min min value
   * @param max max value
   * @param includeMin include min?
   * @param includeMax include max?
   * @param boost query boost
   * @return span term
   */
  @Override
  protected IntegerRange trieRangeSpan(final Float min, final Float max, boolean includeMin, boolean includeMax, float boost) {
    // A null bound opens that end of the range: it becomes an infinity and is forced inclusive
    // below, so min null with max 5 exclusive gives [-Infinity, 5).
    final float minValue = (min == null) ? Float.NEGATIVE_INFINITY : min;
    final float maxValue = (max == null) ? Float.POSITIVE_INFINITY : max;
    
    includeMin = includeMin || (min == null);
    includeMax = includeMax || (max == null);
    
    return IntegerRange.valueOf(this.wildcardField, this.properties, properties.indexPrecisionStep, minValue, maxValue, includeMin, includeMax, boost);
  }

  @Override
  public final FloatTerms getFacetTerms(final Resources resources, final int maxTerms) {
    return new FloatTerms(resources, maxTerms);
  }
  
  @Override
  protected IntTrieField getTrieField(final Number value) {
    return new IntTrieField(this.wildcardField, value.floatValue(), properties.indexPrecisionStep);
  }

  @Override
  protected FloatField encodeField(final String wildcardField, final Object value) {
    // Follows the same rules as toNumber but builds the cached field directly; null or empty text
    // yields no field.
    if(value instanceof Number) {
      return new FloatField(wildcardField, ((Number)value).floatValue());
    } else if(value != null) {
      final String str = value.toString();
      if(str.length() != 0) return new FloatField(wildcardField, Float.parseFloat(str));
    } 
    return null;
  }

  @Override
  public FloatField decodeFloat(final String wildcardField, final float value) {
    return new FloatField(wildcardField, value);
  }
}
