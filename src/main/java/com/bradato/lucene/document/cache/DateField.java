package com.bradato.lucene.document.cache;

import com.bradato.lucene.NumberUtils;
import com.bradato.lucene.document.FieldCollector;

import java.io.IOException;
import java.util.Date;

import org.apache.lucene.util.BytesRef;

/**
 * This class encapsulates Date fields that are ONLY STORED.  It is designed to be instantiated multiple times and reused on every search query.
 *
 */
public final class DateField extends CacheField
{
  private long value;

  /**
   * Construct the cache field with a default field name.
   * @param name the field name (SearchField name)
   */
  public DateField(String name)
  {
    super(name);
  }

  /**
   * Construct the cache field with a default field name and value.
   * @param name the field name (SearchField name)
   * @param value the long value
   */
  public DateField(String name, long value)
  {
    super(name);
    this.value = value;
  }

  @Override
  public String sortValue()
  {
    // Produces the 7-bit sortable encoding of the millisecond value.
    return NumberUtils.encodeLong7bit(value);
  }

  /**
   * Set the value of the field to this long value.
   * @param value the new field value
   */
  public void setValue(long value)
  {
    this.value = value;
  }

  @Override
  public void setBinary(BytesRef data)
  {
    this.value = NumberUtils.decodeLong(data);
  }

  @Override
  public void setNumeric(long bits)
  {
    this.value = bits;
  }

  @Override
  public Date dateValue()
  {
    // Returns a new Date on each call, so callers cannot change the stored value.
    return new Date(value);
  }

  public long longValue()
  {
    return value;
  }

  @Override
  public Number numericValue()
  {
    return value;
  }

  @Override
  public void collect(FieldCollector sink, int sinkId) throws IOException
  {
    sink.addDate(sinkId, value);
  }

}
