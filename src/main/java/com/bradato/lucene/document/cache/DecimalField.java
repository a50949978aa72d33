package com.bradato.lucene.document.cache;

import com.bradato.lucene.document.FieldCollector;
import com.bradato.lucene.util.DecimalRegister;

import java.io.IOException;

import org.apache.lucene.util.BytesRef;

/**
 * This class encapsulates Decimal fields that are ONLY STORED.  It is designed to be instantiated multiple times and reused on every search query.
 *
 */
public final class DecimalField extends CacheField
{
  private final DecimalRegister register;

  /**
   * Construct the cache field with a default field name.
   * @param name the field name (SearchField name)
   */
  public DecimalField(String name)
  {
    this(name, new DecimalRegister());
  }

  /**
   * Construct the cache field with a default field name and value.
   * @param name the field name (SearchField name)
   * @param value the decimal value
   */
  public DecimalField(String name, DecimalRegister value)
  {
    super(name);
    this.register = value;
  }

  @Override
  public String sortValue()
  {
    // The sort value is the register's byte form read as UTF-8.
    return register.toBytesRef().utf8ToString();
  }

  @Override
  public BytesRef binaryValue()
  {
    return register.toBytesRef();
  }

  @Override
  public void setBinary(BytesRef value)
  {
    register.setValue(value);
  }

  @Override
  public void setNumeric(long bits)
  {
    // Decimals come only through setBinary, so numeric bits are rejected.
    throw new UnsupportedOperationException();
  }


  @Override
  public void collect(FieldCollector sink, int sinkId) throws IOException
  {
    sink.addDecimal(sinkId, register.toBigDecimal());
  }
}
