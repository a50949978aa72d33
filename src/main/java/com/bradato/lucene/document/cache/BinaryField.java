package com.bradato.lucene.document.cache;

import com.bradato.lucene.document.FieldCollector;

import java.io.IOException;

import org.apache.lucene.util.BytesRef;

/**
 * This class encapsulates Binary fields that are ONLY STORED.  It is designed to be instantiated multiple times and reused on every search query.
 *
 */
public final class BinaryField extends CacheField
{
  private BytesRef data;

  /**
   * Construct the cache field with a default field name.
   * @param name the field name (SearchField name)
   */
  public BinaryField(String name)
  {
    super(name);
  }

  /**
   * Construct the cache field with a default field name and value.
   * @param name the field name (SearchField name)
   * @param data the binary field value
   */
  public BinaryField(String name, byte[] data)
  {
    this(name, new BytesRef(data));
  }

  /**
   * Construct the cache field with a default field name, and value.
   * @param name the field name
   * @param data the binary value
   */
  public BinaryField(String name, BytesRef data)
  {
    super(name);
    this.data = data;
  }

  @Override
  public void setBinary(BytesRef value)
  {
    data = value;
  }

  @Override
  public void setNumeric(long bits)
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public BytesRef binaryValue()
  {
    return data;
  }

  @Override
  public String sortValue()
  {
    // A null value sorts as the empty string.
    return data != null ? toString(data) : "";
  }

  @Override
  public void collect(FieldCollector sink, int sinkId) throws IOException
  {
    sink.addBinary(sinkId, data);
  }

  @Override
  public String toString()
  {
    return "BinaryField(" + name() + ":" + sortValue() + ")";
  }

  /**
   * Lowercase hex digits indexed by nibble value.
   */
  private static final char[] HEX = "0123456789abcdef".toCharArray();

  /**
   * Represent the bytes as a hex string.
   * @param data the bytes to hex encode
   * @return the corresponding hex string
   */
  public static String toString(BytesRef data)
  {
    // Capacity covers two characters per byte plus the "0x" prefix; for example three bytes give
    // an 8 character string.
    final StringBuilder buffer = new StringBuilder( data.length * 2 + 2 );
    buffer.append( "0x" );
    for( int i=0; i<data.length; i++ ) {
      // Honours the BytesRef offset and masks to 0..255 so negative bytes print as two digits, for
      // example -1 becomes "ff".
      final int b = data.bytes[data.offset+i] & 0xff;
      buffer.append( HEX[b>>>4&0xf] );
      buffer.append( HEX[b&0xf] );
    }
    return buffer.toString();
  }
}
