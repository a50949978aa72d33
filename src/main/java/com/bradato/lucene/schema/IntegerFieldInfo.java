/*
 * Integer field definition: converts incoming values (an Integer, any other Number, or text) to
 * int and gives the NumberFieldInfo hooks sortable bytes, bit patterns, trie fields, cached
 * IntegerField values, range spans and facet term collectors. Other Number types are narrowed
 * through intValue, so 3.9 becomes 3 and a long above Integer.MAX_VALUE wraps around. The trie
 * field and range types are the int-based ones, shared with FloatFieldInfo.
 */
package com.bradato.lucene.schema;

import com.bradato.lucene.NumberUtils;
import com.bradato.lucene.document.cache.IntegerField;
import com.bradato.lucene.index.document.IntTrieField;
import com.bradato.lucene.search.facet.IntegerTerms;
import com.bradato.lucene.search.spans.IntegerRange;
import com.bradato.lucene.util.resources.Resources;

import org.apache.lucene.util.BytesRef;

/**
 * Integer implementation of {@link FieldDef}
 */
public final class IntegerFieldInfo extends NumberFieldInfo<Integer> {

  /**
   * Constructor
   * 
   * @param name field name
   * @param properties properties
   */
  public IntegerFieldInfo(final String name, final FieldProperties properties) {
    super(FieldType.INTEGER, name, properties);
  }

  @Override
  public FieldType getType() {
    return FieldType.INTEGER;
  }

  @Override
  protected BytesRef encodeNumeric(final Number value) {
    return NumberUtils.encodeInt(value.intValue());
  }

  @Override
  public long encodeBits(Number value) {
    // Uses longValue rather than intValue, so the result is not narrowed to int: a Long of
    // 5000000000 stays 5000000000 here, while toNumber would wrap it.
    return value.longValue();
  }

  @Override
  public Integer toNumber(final Object value) {
    if(value == null) return null;
    // Optimize to save creating string
    if(value instanceof Integer) return (Integer)value;
    if(value instanceof Number) return ((Number)value).intValue();

    final String str = value.toString();
    // Empty text means no value; Integer.parseInt rejects decimals and surrounding spaces, so
    // "3.5" or " 7" throw NumberFormatException.
    return (str.length() == 0) ? null : Integer.parseInt(str);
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
  protected IntegerRange trieRangeSpan(final Integer min, final Integer max, boolean includeMin, boolean includeMax, float boost) {
    // A null bound becomes the int extreme and is forced inclusive, so min 10 exclusive with max
    // null gives (10, 2147483647].
    final int minValue = (min == null) ? Integer.MIN_VALUE : min;
    final int maxValue = (max == null) ? Integer.MAX_VALUE : max;
    
    includeMin = includeMin || (min == null);
    includeMax = includeMax || (max == null);
    
    return IntegerRange.valueOf(this.wildcardField, this.properties, properties.indexPrecisionStep, minValue, maxValue, includeMin, includeMax, boost);
  }

  @Override
  public final IntegerTerms getFacetTerms(final Resources resources, final int maxTerms) {
    return new IntegerTerms(resources, maxTerms);
  }
  
  @Override
  protected IntTrieField getTrieField(final Number value) {
    return new IntTrieField(this.wildcardField, value.intValue(), properties.indexPrecisionStep);
  }

  @Override
  protected IntegerField encodeField(final String wildcardField, final Object value) {
    // Null or empty text yields no field; other text must parse as an int, and a Number is
    // narrowed with intValue as in toNumber.
    if(value instanceof Number) {
      return new IntegerField(wildcardField, ((Number)value).intValue());
    } else if(value != null) {
      final String str = value.toString();
      if(str.length() != 0) return new IntegerField(wildcardField, Integer.parseInt(str));
    } 
    return null;
  }

  @Override
  public IntegerField decodeInt(final String wildcardField, final int value) {
    return new IntegerField(wildcardField, value);
  }
}
