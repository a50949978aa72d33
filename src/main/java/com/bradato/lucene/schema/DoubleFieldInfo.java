/*
 * Double field definition built on NumberFieldInfo. Values become Doubles from numbers or parsed
 * text, are encoded as bytes through NumberUtils for terms and as raw IEEE 754 bits for
 * encodeBits, and are indexed in a long trie field on wildcardField for range spans. Empty text
 * counts as no value in both toNumber and encodeField.
 */
package com.bradato.lucene.schema;

import com.bradato.lucene.NumberUtils;
import com.bradato.lucene.document.cache.DoubleField;
import com.bradato.lucene.index.document.LongTrieField;
import com.bradato.lucene.search.facet.DoubleTerms;
import com.bradato.lucene.search.spans.LongRange;
import com.bradato.lucene.util.resources.Resources;

import org.apache.lucene.util.BytesRef;

public final class DoubleFieldInfo extends NumberFieldInfo<Double> {

  public DoubleFieldInfo(String name, FieldProperties properties) {
    super(FieldType.DOUBLE, name, properties);
  }

  @Override
  public FieldType getType() {
    return FieldType.DOUBLE;
  }

  @Override
  protected BytesRef encodeNumeric(Number value) {
    return NumberUtils.encodeDouble(value.doubleValue());
  }

  @Override
  public long encodeBits(Number value) {
    // doubleToRawLongBits keeps each NaN bit pattern as it is instead of collapsing them into one
    // canonical NaN.
    return Double.doubleToRawLongBits(value.doubleValue());
  }

  @Override
  public Double toNumber(Object value) {
    if (value == null) {
      return null;
    } else if (value instanceof Double) {
      return (Double)value;
    } else if (value instanceof Number) {
      return ((Number)value).doubleValue();
    } else {
      String str = value.toString();
      // Empty text gives null; text that is not a number makes parseDouble throw
      // NumberFormatException.
      return str.length() == 0 ? null : Double.parseDouble(str);
    }
  }

  @Override
  protected LongRange trieRangeSpan(Double min, Double max, boolean includeMin, boolean includeMax, float boost) {
    // Missing bounds become infinities and are made inclusive, so infinite values are matched on
    // the open side too.
    double minValue = min == null ? Double.NEGATIVE_INFINITY : min.doubleValue();
    double maxValue = max == null ? Double.POSITIVE_INFINITY : max.doubleValue();
    includeMin = includeMin || min == null;
    includeMax = includeMax || max == null;
    return LongRange.valueOf(wildcardField, properties, properties.indexPrecisionStep, minValue, maxValue,
        includeMin, includeMax, boost);
  }

  @Override
  public final DoubleTerms getFacetTerms(Resources resources, int count) {
    return new DoubleTerms(resources, count);
  }

  @Override
  protected LongTrieField getTrieField(Number value) {
    return new LongTrieField(wildcardField, value.doubleValue(), properties.indexPrecisionStep);
  }

  @Override
  protected DoubleField encodeField(String name, Object value) {
    if (value instanceof Number) {
      return new DoubleField(name, ((Number)value).doubleValue());
    } else if (value != null) {
      String str = value.toString();
      return str.length() == 0 ? null : new DoubleField(name, Double.parseDouble(str));
    } else {
      return null;
    }
  }

  @Override
  public DoubleField decodeDouble(String name, double value) {
    return new DoubleField(name, value);
  }
}
