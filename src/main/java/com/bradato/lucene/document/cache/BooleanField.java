package com.bradato.lucene.document.cache;

import com.bradato.lucene.NumberUtils;
import com.bradato.lucene.document.FieldCollector;

import java.io.IOException;

import org.apache.lucene.store.DataInput;
import org.apache.lucene.store.DataOutput;
import org.apache.lucene.util.BytesRef;

/**
 * This class encapsulates Boolean fields that are ONLY STORED.  It is designed to be instantiated multiple times and reused on every search query.
 *
 */
public final class BooleanField extends CacheField
{
  /**
   * Any stored byte other than 1 reads back as false.
   */
  private static final byte TRUE_BYTE = 1;
  private static final byte FALSE_BYTE = 0;

  private boolean value;

  /**
   * Construct the cache field with a default field name.
   * @param name the field name (SearchField name)
   */
  public BooleanField(String name)
  {
    super(name);
  }

  /**
   * Construct the cache field with a default field name and value.
   * @param name the field name (SearchField name)
   * @param value the boolean value
   */
  public BooleanField(String name, boolean value)
  {
    super(name);
    this.value = value;
  }

  @Override
  public String sortValue()
  {
    // "F" sorts before "T", so false orders ahead of true.
    return value ? "T" : "F";
  }


  /**
   * Set the value of the field to this boolean value.
   * @param value the new field value
   */
  public void setValue(boolean value)
  {
    this.value = value;
  }

  @Override
  public void setBinary(BytesRef data)
  {
    this.value = NumberUtils.decodeBoolean(data);
  }

  @Override
  public void setNumeric(long bits)
  {
    // Any non-zero bits count as true.
    this.value = bits != 0;
  }

  @Override
  public boolean booleanValue()
  {
    return value;
  }

  @Override
  public Number numericValue()
  {
    // Numeric form is 1 for true and 0 for false.
    return value ? 1 : 0;
  }

  @Override
  public void collect(FieldCollector sink, int sinkId) throws IOException
  {
    sink.addBoolean(sinkId, value);
  }

  /**
   * Write out a single boolean.
   * @param output the binary sink
   * @param value the boolean to write
   * @throws IOException if there is an I/O problem
   */
  public static void writeBoolean(DataOutput output, boolean value) throws IOException
  {
    output.writeByte(value ? TRUE_BYTE : FALSE_BYTE);
  }

  /**
   * Read a single boolean value.
   * @param input the binary source
   * @return the boolean
   * @throws IOException if there is an I/O problem
   */
  public static boolean readBoolean(DataInput input) throws IOException
  {
    return input.readByte() == TRUE_BYTE;
  }
}
