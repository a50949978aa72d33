package com.bradato.platform.engine;

import com.bradato.client.streaming.DocumentSerializer;
import com.bradato.sdk.ingest.IngestDocument;
import com.bradato.util.XMLSerializer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

/**
 * Growable byte buffer for the engine's wire frames: an output stream with big-endian
 * {@link DataOutput} writes, read back as a {@link ByteBuffer} or an input stream. Reset keeps
 * the array, so one buffer serves many frames.
 */
public final class ChannelBuffer extends ByteArrayOutputStream implements DataOutput {

  public ChannelBuffer() {
    super();
  }

  public ChannelBuffer(final int size) {
    super(size);
  }

  /**
   * Returns the written bytes as a buffer ready to be read. It shares the array, so the buffer
   * must not be written to again until the bytes have been sent.
   */
  public ByteBuffer getByteBuffer() {
    return ByteBuffer.wrap(buf, 0, count);
  }

  /**
   * Returns a stream over the written bytes, sharing the array.
   */
  public InputStream inputStream() {
    return new ByteArrayInputStream(buf, 0, count);
  }

  /**
   * Makes room for at least capacity bytes in all.
   */
  public void ensureCapacity(final int capacity) {
    if (buf.length < capacity) {
      // Grows to at least double, e.g. 32 bytes needing 40 become 64, needing 100 become 100. If
      // doubling overflows int, max keeps the requested capacity. A buffer from getByteBuffer
      // taken earlier keeps the old array and misses later writes.
      buf = Arrays.copyOf(buf, Math.max(capacity, buf.length << 1));
    }
  }

  /**
   * Appends the next length bytes of source, moving its position past them.
   */
  public void write(final ByteBuffer source, final int length) {
    ensureCapacity(count + length);
    // If source has fewer than length bytes left, get throws before count changes, so nothing is
    // appended.
    source.get(buf, count, length);
    count += length;
  }

  public void writeTo(final EngineTransport transport) throws IOException {
    // Sends bytes 0 to count of the shared array.
    transport.write(getByteBuffer());
  }

  public void writeTo(final DataOutput out) throws IOException {
    out.write(buf, 0, count);
  }

  @Override
  public void writeBoolean(final boolean value) {
    // write(int) keeps only the low 8 bits.
    write(value ? 1 : 0);
  }

  @Override
  public void writeByte(final int value) {
    write(value);
  }

  @Override
  public void writeShort(final int value) {
    // Big-endian: 0x1234 writes 0x12 then 0x34.
    write(value >>> 8);
    write(value);
  }

  @Override
  public void writeChar(final int value) {
    writeShort(value);
  }

  @Override
  public void writeInt(final int value) {
    // One capacity check, then direct stores, instead of four single-byte writes.
    ensureCapacity(count + 4);
    buf[count++] = (byte) (value >>> 24);
    buf[count++] = (byte) (value >>> 16);
    buf[count++] = (byte) (value >>> 8);
    buf[count++] = (byte) value;
  }

  @Override
  public void writeLong(final long value) {
    writeInt((int) (value >>> 32));
    writeInt((int) value);
  }

  @Override
  public void writeFloat(final float value) {
    writeInt(Float.floatToIntBits(value));
  }

  @Override
  public void writeDouble(final double value) {
    writeLong(Double.doubleToLongBits(value));
  }

  @Override
  public void writeBytes(final String value) {
    for (int i = 0; i < value.length(); i++) {
      // Only the low byte of each char is kept, so chars above 0xFF lose their high byte.
      write(value.charAt(i));
    }
  }

  @Override
  public void writeChars(final String value) {
    for (int i = 0; i < value.length(); i++) {
      writeChar(value.charAt(i));
    }
  }

  @Override
  public void writeUTF(final String value) throws IOException {
    // Modified UTF-8 with a 2-byte length prefix; strings encoding to more than 65535 bytes throw.
    new DataOutputStream(this).writeUTF(value);
  }

  /**
   * Writes the most significant bits, then the least significant bits.
   */
  public void writeUUID(final UUID value) {
    writeLong(value.getMostSignificantBits());
    writeLong(value.getLeastSignificantBits());
  }

  /**
   * Writes the length, then each char.
   */
  public void writeString(final String value) {
    // The length counts chars, not bytes: a 5-char string takes 4 + 10 bytes.
    writeInt(value.length());
    writeChars(value);
  }

  /**
   * Writes the length, then each int; null is written as an empty array.
   */
  public void writeIntArray(final int[] values) {
    if (values == null) {
      // A reader cannot tell null from an empty array.
      writeInt(0);
    } else {
      writeIntArray(values, 0, values.length);
    }
  }

  /**
   * Writes length, then the ints from offset on.
   */
  public void writeIntArray(final int[] values, final int offset, final int length) {
    // The length is written, not the offset; the reader sees only the slice.
    writeInt(length);
    for (int i = offset; i < offset + length; i++) {
      writeInt(values[i]);
    }
  }

  /**
   * Decodes the written bytes as UTF-8.
   */
  public String utf8ToString() {
    return new String(buf, 0, count, StandardCharsets.UTF_8);
  }

  /**
   * Writes a document in the serializer's form, which the reader parses without a length.
   */
  public void writeIngestDocument(final DocumentSerializer serializer, final IngestDocument doc) throws IOException {
    serializer.writeIngestDocument(this, doc);
  }

  /**
   * Writes the length of the serialized object, then the object in the engine's object
   * serialization.
   */
  public void writeObject(final Object value) throws IOException {
    final int start = count;
    // Placeholder for the length, patched once the object is written.
    writeInt(0);
    XMLSerializer.getInstance().serialize(value, this, true);
    // Excludes the 4 prefix bytes, e.g. start 10 and count 114 after serializing give 100. The
    // patch indexes buf afresh, as serializing may have replaced the array.
    final int length = count - start - 4;
    buf[start] = (byte) (length >>> 24);
    buf[start + 1] = (byte) (length >>> 16);
    buf[start + 2] = (byte) (length >>> 8);
    buf[start + 3] = (byte) length;
  }
}
