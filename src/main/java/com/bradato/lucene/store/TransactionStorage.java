/*
 * Defines the frame layout for transaction logs along with the read and write helpers built on it,
 * leaving the actual files to subclasses through list, create, append, open, exists and remove. A
 * FrameOutputStream starts with a 4-byte sync marker and a frame id byte, then mixes raw fields
 * (message ids, strings) with chunked payloads, where each chunk carries a 2-byte length, a 4-byte
 * Adler32 checksum and its data, and a zero-length chunk ends the payload. TransactionInput reads
 * the same layout: sync finds the next marker, raw fields come from the abstract primitive reads,
 * and payloads go through read(), which checks each chunk's checksum.
 */
package com.bradato.lucene.store;

import com.bradato.client.streaming.DocumentSerializer;
import com.bradato.sdk.esb.MessageId;
import com.bradato.sdk.ingest.IngestDocument;
import com.bradato.util.XMLSerializer;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.zip.Adler32;

import org.apache.lucene.util.Accountable;
import org.apache.lucene.util.BytesRef;

public abstract class TransactionStorage implements Accountable {
  
  /**
   * Marker written at the start of every frame and searched for by TransactionInput.sync.
   */
  private static final int SYNC_FRAME = 0x41744C66;
  
  /**
   * Matches MAX_CHUNK_SIZE, so the read buffer always holds one whole chunk.
   */
  private static final int BUFFER_SIZE = 0xFFFF;
  
  /**
   * Largest chunk payload; it fits in the unsigned 16-bit length field of the chunk header.
   */
  private static final int MAX_CHUNK_SIZE = 0xFFFF;
  
  private static final int DOC_ID_LENGTH = 16;

  private static final XMLSerializer xmlSerializer = XMLSerializer.getInstance();
  private static final DocumentSerializer serializer = new DocumentSerializer();
  
  /**
   * A TransactionStorage is a flat storage interface. Sub-directories are not available
   * If the implementation wishes to facade sub-directories, it's on their own.
   * {@inheritDoc}
   */
  @Override
  public Collection<Accountable> getChildResources() {
    return null;
  }
  
  /**
   * The names of all the files. This only contains the checkpoint names
   * @return
   * @throws IOException
   */
  public final String[] listNames() throws IOException {
    // Returns null when the listing itself is null.
    return toNames(list(null));
  }
  
  /**
   * The base files/resources in the transaction storage
   * @param type The particular checkpoint listing for a set (*.del, *.tlog, etc)
   * @return
   */
  public abstract Checkpoint[] list(String type) throws IOException;
  
  /**
   * Each written entry is prefixed with 32 bits of sync information.
   * This helps distinguish torn off data from corruption, by making it
   * easier to place the next valid entry in the stream.
   * 
   * @param name
   * @return
   * @throws IOException
   */
  public abstract TransactionOutput create(String name) throws IOException;
  public abstract TransactionOutput append(String name) throws IOException;
  
  public abstract TransactionInput open(String name) throws IOException;
  
  public abstract boolean exists(String name) throws IOException;
  
  public abstract void remove(String prefix) throws IOException;

  protected void validateChecksum(int expect, int actual) throws IOException {
    // Both values appear in hex in the message, e.g. "expected 0x1a2b, was 0x1a2c".
    if(actual != expect) throw new IOException("Checksum failed: expected 0x" + Integer.toHexString(expect) + ", was 0x" + Integer.toHexString(actual));
  }
  
  public static abstract class TransactionOutput extends OutputStream {
    public abstract void sync() throws IOException;
    public abstract long getPos() throws IOException;
  }
  
  /**
   * read() serves bytes chunk by chunk from buffer, with bufferSize bytes loaded and cursor at the
   * next unread one; the abstract readInt, readByte, readUnsignedShort and readBytes read the
   * underlying storage directly and bypass that buffer.
   */
  public abstract class TransactionInput extends InputStream {
    
    private final Adler32 adler = new Adler32();
    private final byte[] buffer = new byte[BUFFER_SIZE];
    private int bufferSize, cursor;
    private long mark = -1;
    
    public abstract long getPos() throws IOException;
    
    /**
     * Discards the loaded chunk before moving, otherwise read() would keep returning bytes from
     * the old position.
     */
    public final void seek(long pos) throws IOException {
      // Do internal housekeeping
      bufferSize = 0;
      cursor = 0;
      seekInternal(pos);
    }
    
    protected abstract void seekInternal(long pos) throws IOException;
    
    protected abstract int readInt() throws IOException;
    
    protected abstract byte readByte() throws IOException;
    
    protected abstract int readUnsignedShort() throws IOException;
    
    protected abstract void readBytes(byte[] buf, int off, int len) throws IOException;
    
    /**
     * Returns true once a marker has been found and false at end of storage; afterwards mark holds
     * the position just past the marker, so reset returns there.
     */
    public boolean sync() throws IOException {
      try {
        // Shift bytes in until the sync marker is found
        int b;
        int sync = readInt();
        while(sync != SYNC_FRAME) {
          // Slides a four-byte window one byte at a time, so a marker starting at any byte offset
          // is found, even after torn or corrupt data.
          b = readByte() & 0x0FF;
          sync = (sync << 8) | b;
        }
        // Anything we've buffered is invalid
        bufferSize = 0;
        cursor = 0;
        mark = getPos();
        return true;
      } catch(final EOFException exp) {
        return false;
      }
    }
    
    public MessageId readMessageId() throws IOException {
      // Layout matches FrameOutputStream.writeMessageId: part count, each part as an int, then the
      // child count.
      final int size = readInt();
      final int[] id = new int[size];
      for(int i = 0; i < size; i++) {
        id[i] = readInt();
      }
      final MessageId mid = new MessageId(id);
      mid.setNumberOfChildren(readInt());
      return mid;
    }
    
    public byte readFrameId() throws IOException {
      // Read raw, matching the byte the FrameOutputStream constructor writes right after the
      // marker.
      return readByte();
    }
    
    public IngestDocument readDocument() throws IOException {
      // The document comes through read(), so it is taken from checksummed chunks.
      return serializer.readIngestDocument(this);
    }
    
    @SuppressWarnings("unchecked")
    public <T> T readObject(Class<T> typeClass) throws IOException {
      try {
        return (T) xmlSerializer.deserialize(this);
      } catch (ClassNotFoundException e) {
        throw new RuntimeException(e);
      }
    }
    
    @Override
    public final void reset() throws IOException {
      seek(mark);
    }
    
    public BytesRef readId() throws IOException {
      final BytesRef id = new BytesRef(DOC_ID_LENGTH);
      // Fills through read(), so the id comes from chunked data; a short count, or -1 at end of
      // stream, raises EOFException with that count as its message.
      id.length = read(id.bytes, 0, DOC_ID_LENGTH);
      // ID's must be a fixed length
      if(id.length != DOC_ID_LENGTH) throw new EOFException(Integer.toString(id.length));
      return id;
    }
    
    public String readString() throws IOException {
      // Length and bytes are read raw, not through the chunk buffer, matching writeString; a
      // length of 0 gives the empty string.
      final int length = readUnsignedShort();
      if (length != 0) {
        final byte[] bytes = new byte[length];
        for(int i = 0; i < length; i++) {
          bytes[i] = readByte();
        }
        return new String(bytes, StandardCharsets.UTF_8);
      }
      return "";
    }
    
    @Override
    public int read() throws IOException {
      if(cursor == bufferSize) {
        // A zero-length chunk marks the end of the payload, so read() returns -1 there.
        if(! refill()) return -1;
      }
      final int result = (buffer[cursor] & 0xFF);
      ++cursor;
      return result;
    }

    private boolean refill() throws IOException {
      // Chunk layout is an unsigned 16-bit length, a 4-byte Adler32 of the data, then the data;
      // the checksum is checked before any byte is handed out, so a damaged chunk raises
      // IOException instead of returning bad data.
      bufferSize = readUnsignedShort();
      cursor = 0;
      if (bufferSize != 0) {
        int checksum = readInt();
        readBytes(buffer, 0, bufferSize);
        adler.reset();
        adler.update(buffer, 0, bufferSize);
        validateChecksum(checksum, (int)adler.getValue());
        cursor = 0;
        return true;
      }
      return false;
    }
  }

  public FrameOutputStream startFrame(byte frameId) {
    return new FrameOutputStream(frameId);
  }
  
  /**
   * Builds one frame in memory. The bytes are held in the inherited buf, and count is the number
   * of them so far.
   */
  public static final class FrameOutputStream extends ByteArrayOutputStream {
    
    private final byte frameId;
    private final Adler32 adler = new Adler32();
    private int chunkSize = 0;
    
    public FrameOutputStream(final byte frameId) {
      this.frameId = frameId;
      // Marker and frame id go out through the raw super.write path, so they sit outside any
      // chunk.
      writeInt(SYNC_FRAME);
      // Write some sort of header information to determine type
      super.write(frameId);
    }
    
    public byte getFrameId() {
      return frameId;
    }
    
    protected void writeShort(final int value) {
      // Big-endian, low 16 bits only; readUnsignedShort reads it back.
      super.write((value >>> 8) & 0xFF);
      super.write((value >>> 0) & 0xFF);
    }
    
    protected void writeInt(final int value) {
      super.write((value >>> 24) & 0xFF);
      super.write((value >>> 16) & 0xFF);
      super.write((value >>>  8) & 0xFF);
      super.write((value >>>  0) & 0xFF);
    }
    
    public void writeMessageId(final MessageId mid) throws IOException {
      final int[] id = mid.getParts();
      // Written raw, in the order readMessageId expects.
      writeInt(id.length);
      for(int i = 0; i < id.length; i++) {
        writeInt(id[i]);
      }
      writeInt(mid.getNumberOfChildren());
    }
    
    public final void writeString(final String value) throws IOException {
      if (value != null && value.length() != 0) {
        final byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        // Raw length prefix and UTF-8 bytes, outside any chunk; null and empty strings both go out
        // as length 0.
        writeShort((short)bytes.length);
        super.write(bytes, 0, bytes.length);
      } else {
        writeShort(0);
      }
    }
    
    public void writeDocument(final IngestDocument doc) throws IOException {
      serializer.writeIngestDocument(this, doc);
      // Closes the open chunk by filling in its header, so the document ends on a chunk boundary.
      flush();
    }
    
    public void writeObject(Object o) throws IOException {
      xmlSerializer.serialize(o, this, true);
      flush();
      // Add an additional empty chunk, to signify end of stream
      super.write(0);
      super.write(0);
    }
    
    @Override
    public void write(final byte[] b, final int offset, final int length) {
      // Byte by byte through write(int) so every byte is counted into the current chunk.
      for(int i = 0; i < length; i++) {
        write(b[offset + i]);
      }
    }
    
    @Override
    public void write(final int b) {
      // Six bytes are reserved ahead of the first byte of each chunk for the length and checksum
      // that flush fills in later.
      if(chunkSize == 0) count += 2 + 4;
      super.write(b);
      ++chunkSize;
      // Closing the chunk at 0xFFFF keeps its length within the 16-bit field and the reader's
      // buffer.
      if(chunkSize == MAX_CHUNK_SIZE) flush();
    }
    
    @Override
    public void flush() {
      if(chunkSize != 0) {
        adler.reset();
        adler.update(buf, count - chunkSize, chunkSize);
        int checksum = (int)adler.getValue();
        // Example: after the constructor count is 5; writing 3 bytes reserves bytes 5 to 10 and
        // puts the data at 11 to 13, so count is 14 and the header starts at 14 - 3 - 6 = 5.
        int header = count - chunkSize - (2 + 4);
        buf[header++] = (byte)((chunkSize >>> 8) & 0xFF);
        buf[header++] = (byte)((chunkSize >>> 0) & 0xFF);
        buf[header++] = (byte)((checksum >>> 24) & 0xFF);
        buf[header++] = (byte)((checksum >>> 16) & 0xFF);
        buf[header++] = (byte)((checksum >>>  8) & 0xFF);
        buf[header++] = (byte)((checksum >>>  0) & 0xFF);
        chunkSize = 0;
      }
    }
  }
  
  /**
   * Pairs a stored name with its size as reported by a subclass listing.
   */
  public final static class Checkpoint {
    
    public final String name;
    public final long size;
    
    public Checkpoint(final String name, final long size) {
      this.name = name;
      this.size = size;
    }
  }
  
  private static String[] toNames(final Checkpoint[] value) {
    if(value != null) {
      final String[] names = new String[value.length];
      for(int i = 0; i < value.length; i++) {
        names[i] = value[i].name;
      }
      return names;
    }
    return null;
  }
  
}
