package com.bradato.lucene.util;

import com.bradato.sdk.geo.Point;

import org.apache.lucene.util.BytesRef;

/**
 * Utility methods related to encoding and decoding of numeric types.
 * All numeric types are encoded in big-endian format.
 *
 */
public final class BinaryUtils {
	
  public static final int LONG_LENGTH = 8;
  public static final int INT_LENGTH = 4;
  public static final int SHORT_LENGTH = 2;
  public static final int BYTE_LENGTH = 1;
  public static final int BOOLEAN_LENGTH = 1;
  public static final int DOUBLE_LENGTH = Double.BYTES;
  public static final int POINT_LENGTH = 2*DOUBLE_LENGTH;
  public static final int FLOAT_LENGTH = Float.BYTES;
  public static final int MAX_UNSIGNED_SHORT = 0x10000;
  public static final int MAX_UNSIGNED_BYTE = 0x100;
  
  
	private BinaryUtils() {
		
	}//end constructor
	
	/**
	 * Decode a long value.
	 * @param bytes Array to decode.
	 * @param start Start index within the array to decode.
	 * @return long value.
	 */
	public static long decodeLong(final byte [] bytes,final int start) {
		// This reads 8 bytes big-endian from start; the caller must make sure start+7 is within
		// the array.
		return (bytes[start]   & 0xFFL) << (Long.BYTES*8 - Byte.SIZE) |
			    (bytes[start+1] & 0xFFL) << (Long.BYTES*8 - 2*Byte.SIZE) |
			    (bytes[start+2] & 0xFFL) << (Long.BYTES*8 - 3*Byte.SIZE) |
			    (bytes[start+3] & 0xFFL) << (Long.BYTES*8 - 4*Byte.SIZE) |
			    (bytes[start+4] & 0xFFL) << (Long.BYTES*8 - 5*Byte.SIZE) |
			    (bytes[start+5] & 0xFFL) << (Long.BYTES*8 - 6*Byte.SIZE) |
			    (bytes[start+6] & 0xFFL) << (Long.BYTES*8 - 7*Byte.SIZE) |
			    (bytes[start+7] & 0xFFL);
	}//end decodeLong
	
	/**
	 * Decode an integer value.
	 * @param bytes Array to decode.
	 * @param start Start index within the array to decode.
	 * @return int value.
	 */
	public static int decodeInt(final byte [] bytes,final int start) {
		// The & 0xFF masks stop sign extension, so byte 0xFF adds 255 and not -1.
		return  (bytes[start]  &0xFF) << (Integer.BYTES*8 - Byte.SIZE) |
			    (bytes[start+1]&0xFF) << (Integer.BYTES*8 - 2*Byte.SIZE) |
			    (bytes[start+2]&0xFF) << (Integer.BYTES*8 - 3*Byte.SIZE) |
			    bytes[start+3]&0xFF;
	}//end decodeInt
	
	  public static float decodeFloat(byte [] bytes,int start) {
		  return Float.intBitsToFloat(decodeInt(bytes,start));
	  }//end decodeFloat
	  
	  public static double decodeDouble(byte [] bytes,int start) {
		  return Double.longBitsToDouble(decodeLong(bytes,start));
	  }//end decodeDouble
	  
	  public static Point decodePoint(byte [] bytes,int start) {
		  return new Point(decodeDouble(bytes,start),decodeDouble(bytes,start+DOUBLE_LENGTH));
	  }//end decodePoint
	  
	  public static double decodePointX(byte [] bytes,int start) {
		  return decodeDouble(bytes,start);
	  }//end decodePointX
	  public static double decodePointY(byte [] bytes,int start) {
		  return decodeDouble(bytes,start+DOUBLE_LENGTH);
	  }//end decodePointY
	  
	  public static void encode(Point value,byte [] bytes,int start) {
		  encode(value.getX(),bytes,start);
		  encode(value.getY(),bytes,start+DOUBLE_LENGTH);
	  }//end encode(Point...)
	  /**
	   *  Encode a point object into the given byte array (must be POINT_LENGTH or longer).
	   * @param x OGC longitude value.
	   * @param y OGC latitude value.
	   * @param bytes the byte array to encode into.
	   * @param start the starting index.
	   */
	  public static void encodePoint(double x,double y,byte [] bytes,int start) {
	      encode(x,bytes,start);
	      encode(y,bytes,start+DOUBLE_LENGTH);
	  }//end encodePoint
	  
	  public static void encode(boolean value,byte [] bytes,int start) {
		  bytes[start] =  value ? (byte) 1: 0;
	  }
	  public static void encode(long value,byte [] bytes,int start) {
		  // Bytes are written from the last index backwards, so the most significant byte lands at
		  // start (big-endian).
		  for (int i = LONG_LENGTH -1; i >- 1; i--) {
			  bytes[start+i] = (byte) (value & 0xFFL);
			  value >>>= 8;
		  }//end for
	  }//end encode(long..)
	  public static BytesRef encodeBoolean(BytesRef dest,boolean value) {
		  // These BytesRef encoders always write at offset 0. dest.bytes must already hold at
		  // least the encoded length.
		  dest.offset = 0;
		  dest.length = BOOLEAN_LENGTH;
		  encode(value,dest.bytes,0);		
		  return dest;
	  }//encodeBoolean
	  public static BytesRef encodePoint(double x,double y) {
		  return encodePoint(new BytesRef(POINT_LENGTH),x,y);
	  }
	  /**
	   *  Encode a point object into the given byte array (must be POINT_LENGTH or longer).
	   * @param x OGC longitude value.
	   * @param y OGC latitude value.
	   * @param dest Destination.
	   * @return The dest object.
	   */
	  public static BytesRef encodePoint(BytesRef dest,double x,double y) {
		  dest.offset = 0;
	      encodePoint(x,y,dest.bytes,0);
	      dest.length = POINT_LENGTH;
	      return dest;
	  }//end encodePoint
	  
	  public static BytesRef encodeFloat(BytesRef dest,float value) {
		  return encodeInt(dest,Float.floatToIntBits(value));
	  }//end encodeFloat
	  
	  public static BytesRef encodeDouble(BytesRef dest,double value) {
		  return  encodeLong(dest,Double.doubleToLongBits(value));
	  }//encodeDouble
	  
	  public static BytesRef encodeLong(BytesRef dest,long value) {
		  dest.offset = 0;
		  encode(value,dest.bytes,0);
		  dest.length = LONG_LENGTH;
		  return dest;
	  }//end encodeLong
	  
	  public static BytesRef encodeInt(BytesRef dest,int value) {
		  dest.offset = 0;
		  // With an int argument this resolves to encode(int,...) and writes 4 bytes.
		  encode(value,dest.bytes,0);
		  dest.length = INT_LENGTH;
		  return dest;
	  }//end encodeInt
	  
	  public static void encode(int value,byte [] bytes,int start) {
		  for (int i = INT_LENGTH -1; i >- 1; i--) {
			  bytes[start+i] = (byte) (value & 0xFF);
			  value >>>= 8;
		  }//end for
	  }//end encode(int..)
	  
	  /**
	   * Only the low 16 bits are kept, so values at or above MAX_UNSIGNED_SHORT wrap around.
	   */
	  public static void encodeUnsignedShort(int value,byte [] bytes,int start) {
	    bytes[start]   = (byte) ((value>>>8)&0xFF);
	    bytes[start+1] = (byte) (value&0xFF);
	  }
	  public static int decodeUnsignedShort(byte[] bytes,int offset) {
	    return (bytes[offset] & 0xFF)<<8 | (bytes[offset+1] & 0xFF);
	  }
	  
	  public static void encodeUnsignedByte(int value,byte [] bytes,int start) {
	     bytes[start]   = (byte) (value&0xFF);
	    }
	    public static int decodeUnsignedByte(byte[] bytes,int offset) {
	      return (bytes[offset] & 0xFF);
	    }
	  public static void encode(float value,byte [] bytes,int start) {
		  encode(Float.floatToIntBits(value),bytes,start);
	  }//end encode
	  
	  public static void encode(double value,byte [] bytes,int start) {
		  encode(Double.doubleToLongBits(value),bytes,start);
	  }//end encode
}//end BinaryUtils
