/*
 * Holds a two-dimensional point as separate x and y doubles. It can be built from a Point, from
 * coordinates, or from a byte array. binaryValue writes x and y back to back in a 16-byte record,
 * and setBinary and the byte-array constructor read such a record with BinaryUtils. collectBinary
 * walks a buffer holding several such records and emits each one as a point. Numeric bits are not
 * supported for points.
 */
package com.bradato.lucene.document.cache;

import com.bradato.lucene.NumberUtils;
import com.bradato.lucene.document.FieldCollector;
import com.bradato.lucene.util.BinaryUtils;
import com.bradato.sdk.geo.Point;

import java.io.IOException;

import org.apache.lucene.util.BytesRef;

public final class PointField extends CacheField
{
   /**
    * One encoded point is two doubles, 2 × 8 = 16 bytes. collectBinary also uses this as its step
    * size.
    */
   private static final int POINT_LENGTH = Double.BYTES * 2;
	private double x, y;
	
	public PointField(String name)
	{
		super(name);
	}
	
	public PointField(String name, Point value)
	{
		this(name, value.getX(), value.getY());
	}
	
	public PointField(String name, double x, double y)
	{
		super(name);
		this.x = x;
	   this.y = y;
	}
	
	public PointField(String name, byte[] value)
	{
		super(name);
		this.x = BinaryUtils.decodePointX(value, 0);
		this.y = BinaryUtils.decodePointY(value, 0);
	}
	
	public double getX() {
	   return x;
	}
	
	public double getY() {
	   return y;
	}
	
	@Override
	public String sortValue()
	{
		// The sort string is x's encoding followed by y's encoding, so x is compared before y.
		return NumberUtils.encodeDouble7bit(this.x) + NumberUtils.encodeDouble7bit(this.y);
	}
	
	public void setValue(double x, double y)
	{
	   this.x = x;
	   this.y = y;
	}
	
	@Override
	public void setBinary(BytesRef data)
	{
		this.x = BinaryUtils.decodePointX(data.bytes, data.offset);
		this.y = BinaryUtils.decodePointY(data.bytes, data.offset);
	}
	
	@Override
	public void setNumeric(long bits)
	{
	   throw new UnsupportedOperationException();
	}
	
	@Override
	public BytesRef binaryValue() {
	   // Layout is x at offset 0 and y at offset Double.BYTES (8), giving the 16-byte record that
	   // collectBinary steps through.
	   byte[] bytes = new byte[POINT_LENGTH];
	   BinaryUtils.encode(x, bytes, 0);
	   BinaryUtils.encode(y, bytes, Double.BYTES);
	   return new BytesRef(bytes);
	}
	
	@Override
	public void collect(FieldCollector sink, int sinkId) throws IOException
	{
		sink.addPoint(sinkId, this.x, this.y);
	}

   @Override
   public void collectBinary(BytesRef value, FieldCollector sink, int sinkId) throws IOException
   {
      // Steps one 16-byte record at a time from value.offset. For example, a length of 48 yields
      // three points, read from offsets 0, 16 and 32. Both decoders take the start of the same
      // record.
      for(int i = 0; i < value.length; i += POINT_LENGTH) {
         double x = BinaryUtils.decodePointX(value.bytes, value.offset + i);
         double y = BinaryUtils.decodePointY(value.bytes, value.offset + i);
         
         sink.addPoint(sinkId, x, y);
      }
   }
}
