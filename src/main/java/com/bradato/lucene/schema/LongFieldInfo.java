/*
 * Long field definition: converts incoming values (a Long, any other Number, or text) to long and
 * gives the NumberFieldInfo hooks sortable bytes, bit patterns, trie fields, cached LongField
 * values, range spans and facet term collectors. Unlike the float and integer definitions, it uses
 * the long-based trie and range types. Other Number types go through longValue, so a double 2.7
 * becomes 2.
 */
package com.bradato.lucene.schema;

import com.bradato.lucene.NumberUtils;
import com.bradato.lucene.document.cache.LongField;
import com.bradato.lucene.index.document.LongTrieField;
import com.bradato.lucene.search.facet.LongTerms;
import com.bradato.lucene.search.spans.LongRange;
import com.bradato.lucene.util.resources.Resources;

import org.apache.lucene.util.BytesRef;

/**
 * Long implementation of {@link FieldDef}
 */
public final class LongFieldInfo extends NumberFieldInfo<Long> {
  
  /**
   * Constructor
   * 
   * @param name field name
   * @param properties properties
   */
  public LongFieldInfo(final String name, final FieldProperties properties) {
    super(FieldType.LONG, name, properties);
  }
  
  @Override
  public FieldType getType() {
    return FieldType.LONG;
  }  

  @Override
  protected BytesRef encodeNumeric(final Number value) {
    return NumberUtils.encodeLong(value.longValue());
  }

  @Override
  public Long toNumber(final Object value) {
    if(value == null) return null;
    // Optimize to save creating string
    if(value instanceof Long) return (Long)value;
    if(value instanceof Number) return ((Number)value).longValue();

    final String str = value.toString();
    // Empty text means no value; Long.parseLong rejects decimals and surrounding spaces and throws
    // NumberFormatException on them.
    return (str.length() == 0) ? null : Long.parseLong(str);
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
  protected LongRange trieRangeSpan(final Long min, final Long max, final boolean includeMin, final boolean includeMax, final float boost) {
    // A null bound becomes the long extreme and is forced inclusive. The flags go into new locals
    // because the parameters are final. Example: min 0 inclusive with max null gives [0,
    // Long.MAX_VALUE].
    final long minValue = (min == null) ? Long.MIN_VALUE : min;
    final long maxValue = (max == null) ? Long.MAX_VALUE : max;
    final boolean includeMinValue = includeMin || (min == null);
    final boolean includeMaxValue = includeMax || (max == null);
    
    return LongRange.valueOf(this.wildcardField, this.properties, properties.indexPrecisionStep, minValue, maxValue, includeMinValue, includeMaxValue, boost);
  }

  @Override
  public long encodeBits(Number value) {
    // The bit pattern of a long is its own value, so 42 gives 42 and -1 gives -1.
    return value.longValue();
  }

  @Override
  public final LongTerms getFacetTerms(final Resources resources, final int maxTerms) {
    return new LongTerms(resources, maxTerms);
  }
  
  @Override
  protected LongTrieField getTrieField(final Number value) {
    return new LongTrieField(this.wildcardField, value.longValue(), properties.indexPrecisionStep);
  }

  @Override
  protected LongField encodeField(final String wildcardField, final Object value) {
    // Null or empty text yields no field; a Number is converted with longValue as in toNumber.
    if(value instanceof Number) {
      return new LongField(wildcardField, ((Number)value).longValue());
    } else if(value != null) {
      final String str = value.toString();
      if(str.length() != 0) return new LongField(wildcardField, Long.parseLong(str));
    }
    return null;
  }

  @Override
  public LongField decodeLong(final String wildcardField, final long value) {
    return new LongField(wildcardField, value);
  }
}
