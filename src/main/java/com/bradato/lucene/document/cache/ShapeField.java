/*
 * Holds one geometric shape, which is a rectangle, polygon, circle or ellipse, and converts it to
 * and from a compact binary form. Each encoding starts with a one-byte type tag, followed by the
 * shape's doubles (and, for a polygon, an int vertex count). decode reads the tag, dispatches to a
 * type-specific reader, stores the result in value, and returns how many bytes it used. That byte
 * count lets collectBinary walk a buffer of shapes placed back to back. write and read frame one
 * encoding with a VInt length, where 0 stands for no shape.
 */
package com.bradato.lucene.document.cache;

import com.bradato.lucene.document.FieldCollector;
import com.bradato.lucene.util.BinaryUtils;
import com.bradato.sdk.geo.Circle;
import com.bradato.sdk.geo.Ellipse;
import com.bradato.sdk.geo.Polygon;
import com.bradato.sdk.geo.Rectangle;
import com.bradato.sdk.geo.Shape;

import java.io.IOException;

import org.apache.lucene.store.DataInput;
import org.apache.lucene.store.DataOutput;
import org.apache.lucene.util.BytesRef;

public final class ShapeField extends CacheField
{
   /**
    * Type tags written as the first byte of every encoding. decode switches on them, so a tag
    * value must not change once data has been stored with it.
    */
   private static final byte RECT    = 0;
   private static final byte POLYGON = 1;
   private static final byte CIRCLE  = 2;
   private static final byte ELLIPSE = 3;
	
	/**
	 * Also overwritten by each decode, including every step of collectBinary, so after a binary
	 * read it holds the most recently decoded shape.
	 */
	private Shape value;
	
	public ShapeField(String name)
	{
		super(name);
	}
	
	public ShapeField(String name, Shape value)
	{
		super(name);
		this.value = value;
	}
	
	public Shape getValue() {
	   return value;
	}
	
	public void setValue(Shape value)
	{
		this.value = value;
	}
	
	@Override
	public String sortValue()
	{
	   return value.toString();
	}
	
	@Override
	public void setBinary(BytesRef bytes)
	{
	   // Decoding starts at bytes.offset. The length is not checked here, because the tag byte
	   // determines how many bytes are read.
	   decode(bytes.bytes, bytes.offset);
	}
	
	@Override
	public void setNumeric(long bits)
	{
	   throw new UnsupportedOperationException();
	}
	
	@Override
	public BytesRef binaryValue() {
	   return new BytesRef(encode(value));
	}
	
	@Override
	public void collect(FieldCollector sink, int sinkId) throws IOException
	{
		sink.addShape(sinkId, this.value);
	}

   @Override
   public void collectBinary(BytesRef data, FieldCollector sink, int sinkId) throws IOException
   {
      // Each decode returns the full size of one shape, tag byte included, and that size moves
      // offset to the next shape. For example, a rectangle (33 bytes) followed by a circle (25
      // bytes) gives two addShape calls over 58 bytes.
      int offset = data.offset;
      final int endOffset = offset + data.length;
      while(offset < endOffset) {
         offset += decode(data.bytes, offset);
         sink.addShape(sinkId, this.value);
      }
   }
   
   /**
    * Encodes a shape implementation into a byte array for storage.
    */
   private static byte[] encode(Shape shape) {
      // Chooses the encoder by runtime type. Any other Shape subclass is rejected with
      // IllegalArgumentException.
      if(shape instanceof Rectangle) {
         return encode((Rectangle)shape);
      } else if(shape instanceof Polygon) {
         return encode((Polygon)shape);
      } else if(shape instanceof Circle) {
         return encode((Circle)shape);
      } else if(shape instanceof Ellipse) {
         return encode((Ellipse)shape);
      }
      throw new IllegalArgumentException("Unknown shape type: " + shape.getClass());
   }
   
   private static byte[] encode(Rectangle shape) {
      // Rectangle layout: tag, then min x, min y, max x, max y, for 1 + 8 × 4 = 33 bytes.
      byte[] bytes = new byte[1 + Double.BYTES * 4];
      bytes[0] = RECT;
      BinaryUtils.encode(shape.getMinimumX(), bytes, 1);
      BinaryUtils.encode(shape.getMinimumY(), bytes, 1 + Double.BYTES);
      BinaryUtils.encode(shape.getMaximumX(), bytes, 1 + Double.BYTES * 2);
      BinaryUtils.encode(shape.getMaximumY(), bytes, 1 + Double.BYTES * 3);
      return bytes;
   }
   
   private static byte[] encode(Circle shape) {
      // Circle layout: tag, then center x, center y, radius, for 1 + 8 × 3 = 25 bytes.
      byte[] bytes = new byte[1 + Double.BYTES * 3];
      bytes[0] = CIRCLE;
      BinaryUtils.encode(shape.getCenterX(), bytes, 1);
      BinaryUtils.encode(shape.getCenterY(), bytes, 1 + Double.BYTES);
      BinaryUtils.encode(shape.getRadius(), bytes, 1 + Double.BYTES * 2);
      return bytes;
   }
   
   private static byte[] encode(Ellipse shape) {
      // Ellipse layout: tag, then center x, center y, radius A, radius B, rotation angle, for 1 +
      // 8 × 5 = 41 bytes.
      byte[] bytes = new byte[1 + Double.BYTES * 5];
      bytes[0] = ELLIPSE;
      BinaryUtils.encode(shape.getCenterX(), bytes, 1);
      BinaryUtils.encode(shape.getCenterY(), bytes, 1 + Double.BYTES);
      BinaryUtils.encode(shape.getRadiusA(), bytes, 1 + Double.BYTES * 2);
      BinaryUtils.encode(shape.getRadiusB(), bytes, 1 + Double.BYTES * 3);
      BinaryUtils.encode(shape.getRotationAngle(), bytes, 1 + Double.BYTES * 4);
      return bytes;
   }
   
   private static byte[] encode(Polygon shape) {
      final int size = shape.size();
      // Polygon layout: tag, a 4-byte vertex count, then an x,y pair for each vertex. For example,
      // a triangle takes 1 + 4 + 8 × 3 × 2 = 53 bytes.
      byte[] bytes = new byte[1 + Integer.BYTES + Double.BYTES * size * 2];
      bytes[0] = POLYGON;
      BinaryUtils.encode(size, bytes, 1);
      int offset = 1 + Integer.BYTES;
      for(int i = 0; i < size; i++) {
         BinaryUtils.encode(shape.fastGetX(i), bytes, offset);
         offset += Double.BYTES;
         BinaryUtils.encode(shape.fastGetY(i), bytes, offset);
         offset += Double.BYTES;
      }
      return bytes;
   }
   
   public void write(DataOutput output) throws IOException {
      // A missing shape is written as length 0 with no payload, and read turns that back into
      // null.
      if(value == null) {
         output.writeVInt(0);
      } else {
         byte[] data = encode(value);
         output.writeVInt(data.length);
         output.writeBytes(data, 0, data.length);
      }
   }
   
   public void read(DataInput input) throws IOException {
      int length = input.readVInt();
      // A nonzero length means exactly that many bytes are read and then decoded from index 0 of a
      // new array.
      if(length != 0) {
         byte[] data = new byte[length];
         input.readBytes(data, 0, data.length);
         decode(data, 0);
      } else {
         value = null;
      }
   }
   
   /**
    * Extracts a shape from an encoded byte array, returning the number of bytes processed during the decode.
    * @param bytes Array of bytes to decode.
    * @param offset Initial position to start decoding.
    * @return Number of bytes extracted during the decode operation.
    */
   private int decode(byte[] bytes, int offset) {
      // The tag is at offset and the body starts one byte later. The +1 on each return adds the
      // tag byte to the body size, so the total is the full encoded length.
      switch(bytes[offset]) {
         case RECT:
            return decodeRectangle(bytes, offset + 1) + 1;
         case POLYGON:
            return decodePolygon(bytes, offset + 1) + 1;
         case CIRCLE:
            return decodeCircle(bytes, offset + 1) + 1;
         case ELLIPSE:
            return decodeEllipse(bytes, offset + 1) + 1;
         default:
            throw new IllegalArgumentException("Failed to decode shape from binary data.");
      }
   }
   
   private int decodeRectangle(byte[] bytes, int offset) {
      Rectangle s = new Rectangle();
      int o = offset;
      s.setMinimumX(BinaryUtils.decodeDouble(bytes, o)); o += Double.BYTES;
      s.setMinimumY(BinaryUtils.decodeDouble(bytes, o)); o += Double.BYTES;
      s.setMaximumX(BinaryUtils.decodeDouble(bytes, o)); o += Double.BYTES;
      s.setMaximumY(BinaryUtils.decodeDouble(bytes, o)); o += Double.BYTES;
      this.value = s;
      // Returns the body size without the tag: four doubles, 32 bytes.
      return o - offset;
   }
   
   private int decodePolygon(byte[] bytes, int offset) {
      // The vertex count comes first and sets both the polygon's capacity and how many x,y pairs
      // are read.
      int size = BinaryUtils.decodeInt(bytes, offset);
      int o = offset + Integer.BYTES;
      Polygon s = new Polygon(size);
      for(int i = 0; i < size; i++) {
         double x = BinaryUtils.decodeDouble(bytes, o);
         o += Double.BYTES;
         double y = BinaryUtils.decodeDouble(bytes, o);
         o += Double.BYTES;
         s.addPoint(x, y);
      }
      this.value = s;
      // Body size is 4 + 16 × size. For example, 52 bytes for a triangle, and decode adds 1 for
      // the tag.
      return o - offset;
   }
   
   private int decodeCircle(byte[] bytes, int offset) {
      Circle s = new Circle();
      int o = offset;
      s.setCenterX(BinaryUtils.decodeDouble(bytes, o)); o += Double.BYTES;
      s.setCenterY(BinaryUtils.decodeDouble(bytes, o)); o += Double.BYTES;
      s.setRadius(BinaryUtils.decodeDouble(bytes, o)); o += Double.BYTES;
      this.value = s;
      // Returns three doubles, 24 bytes.
      return o - offset;
   }
   
   private int decodeEllipse(byte[] bytes, int offset) {
      Ellipse s = new Ellipse();
      int o = offset;
      s.setCenterX(BinaryUtils.decodeDouble(bytes, o)); o += Double.BYTES;
      s.setCenterY(BinaryUtils.decodeDouble(bytes, o)); o += Double.BYTES;
      s.setRadiusA(BinaryUtils.decodeDouble(bytes, o)); o += Double.BYTES;
      s.setRadiusB(BinaryUtils.decodeDouble(bytes, o)); o += Double.BYTES;
      s.setRotationAngle(BinaryUtils.decodeDouble(bytes, o)); o += Double.BYTES;
      this.value = s;
      // Returns five doubles, 40 bytes.
      return o - offset;
   }
}
