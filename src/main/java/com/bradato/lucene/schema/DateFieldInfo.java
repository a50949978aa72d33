/*
 * Date field definition that keeps dates as long millisecond times cut down to the field's
 * resolution, and builds on NumberFieldInfo's numeric indexing. toDate turns Dates, strings and
 * other objects into a Date. toNumber and encodeField then reduce the time to a multiple of
 * properties.dateResolution, so indexed, stored and compared values line up. Query building
 * adjusts strict less-than bounds that fall between resolution steps. A default of "NOW" is kept
 * as a flag, so every getDefaultValue call yields the current time.
 */
package com.bradato.lucene.schema;

import com.bradato.lucene.NumberUtils;
import com.bradato.lucene.document.cache.DateField;
import com.bradato.lucene.document.constant.ConstantValue;
import com.bradato.lucene.document.logical.CompareOperator;
import com.bradato.lucene.index.document.LongTrieField;
import com.bradato.lucene.search.facet.DateTerms;
import com.bradato.lucene.search.query.BradatoQuery;
import com.bradato.lucene.search.spans.LongRange;
import com.bradato.lucene.util.resources.Resources;
import com.bradato.sdk.ingest.IngestFieldValue;
import com.bradato.util.BradatoDateFormat;
import com.bradato.util.DateUtils;

import java.io.IOException;
import java.util.Date;

import org.apache.lucene.util.BytesRef;

public final class DateFieldInfo extends NumberFieldInfo<Long> {

  /**
   * Set by setDefaultValue when the configured default is "NOW"; while it is true the superclass
   * default is cleared and getDefaultValue makes a fresh Date.
   */
  private boolean defaultValueNow = false;

  public DateFieldInfo(String name, FieldProperties properties) {
    super(FieldType.DATE, name, properties);
  }

  @Override
  public FieldType getType() {
    return FieldType.DATE;
  }

  @Override
  protected BytesRef encodeNumeric(Number value) {
    return NumberUtils.encodeLong(value.longValue());
  }

  @Override
  public Long toNumber(Object value) {
    Date date = toDate(value);
    if (date != null) {
      // Integer division cuts the time to the resolution step: with a resolution of 1000, a time
      // of 1234567 becomes 1234000.
      return date.getTime() / properties.dateResolution * properties.dateResolution;
    } else {
      return null;
    }
  }

  /**
   * Returns null only for a null input. Strings go through BradatoDateFormat and other objects
   * through DateUtils.
   */
  public Date toDate(Object value) {
    if (value instanceof Date)
      return (Date) value;
    else if (value instanceof String)
      return BradatoDateFormat.parse((String) value);
    else if (value != null)
      return DateUtils.toDate(value);

    return null;
  }

  @Override
  public BradatoQuery toQuery(CompareOperator op, ConstantValue value) throws IOException {
    switch (op) {
    case GE:
    case LE:
    case EQ:
    case NE:
    case GT:
      return super.toQuery(op, value);

    // Stored times are multiples of the resolution, so with a 1000 ms step the values under a 1500
    // bound are those up to 1000, which is the same set that LE on 1500 selects.
    case LT:
      Date dateValue = toDate(value.objectValue());
      if (dateValue != null) {
        if (dateValue.getTime() != dateValue.getTime() / properties.dateResolution * properties.dateResolution) {
          // Less than with a higher resolution than supported gets converted to less than or equal to
          return super.toQuery(CompareOperator.LE, value);
        } else {
          return super.toQuery(op, value);
        }
      }
    // An LT whose value yields no Date falls through from the LT case into this one, as do
    // operators that are not listed, and all of them return null.
    default:
      return null;
    }
  }

  @Override
  protected LongRange trieRangeSpan(Long min, Long max, boolean includeMin, boolean includeMax, float boost) {
    // Missing bounds become the long extremes and are made inclusive, so the range is open on that
    // side.
    long minValue = min == null ? Long.MIN_VALUE : min.longValue();
    long maxValue = max == null ? Long.MAX_VALUE : max.longValue();
    includeMin = includeMin || min == null;
    includeMax = includeMax || max == null;
    return LongRange.valueOf(wildcardField, properties, properties.indexPrecisionStep, minValue, maxValue,
        includeMin, includeMax, boost);
  }

  @Override
  public long encodeBits(Number value) {
    // Dates already are long millisecond values, so the bits are the value itself.
    return value.longValue();
  }

  @Override
  public final DateTerms getFacetTerms(Resources resources, int count) {
    // Facet terms are grouped by the field's configured dateUnits.
    return new DateTerms(resources, properties.dateUnits, count);
  }

  @Override
  public IngestFieldValue getDefaultValue() {
    if (defaultValueNow) {
      return new IngestFieldValue(new Date());
    } else {
      return super.getDefaultValue();
    }
  }

  @Override
  public void setDefaultValue(String value) {
    if ("NOW".equals(value)) {
      defaultValueNow = true;
      super.setDefaultValue(null);
    } else {
      defaultValueNow = false;
      super.setDefaultValue(value);
    }
  }


  @Override
  protected LongTrieField getTrieField(Number value) {
    return new LongTrieField(wildcardField, value.longValue(), properties.indexPrecisionStep);
  }

  @Override
  protected DateField encodeField(String name, Object value) {
    Date date = toDate(value);
    if (date != null) {
      // Uses the same truncation as toNumber, so the cached value agrees with the indexed one.
      long ms = date.getTime() / properties.dateResolution * properties.dateResolution;
      return new DateField(name, ms);
    } else {
      return null;
    }
  }

  @Override
  public DateField decodeLong(String name, long value) {
    return new DateField(name, value);
  }
}
