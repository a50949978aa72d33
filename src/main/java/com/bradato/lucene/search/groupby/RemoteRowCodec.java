package com.bradato.lucene.search.groupby;

import com.bradato.lucene.session.Session;

import java.io.IOException;

import org.apache.lucene.store.IndexInput;
import org.apache.lucene.store.IndexOutput;
import org.apache.lucene.util.BytesRef;

/**
 * This class defines the encoding scheme for table ids and row ids on this cluster.
 * It presumes fully partitioned (query exchange) tables. This is best suited for
 * GroupBy tables.
 *
 * Block encoding is as follows:
 *
 * BlockSize = tables &lt;2 * size&gt;
 *
 * eg: size=2: [AAA, 1][BBB, 2][AAA, 2][BBB, 1]
 * eg: size=3; [AAA, 1][BBB, 2][CCC, 1][AAA, 2][BBB, 1][CCC, 3]
 *
 * Stream Encoding:
 *
 * Row   = &lt;port&gt; &lt;delta&gt; [&lt;port&gt; &lt;delta&gt; ...]
 */
class RemoteRowCodec extends RowCodec {
  /**
   * 4 bytes of score information (unused)
   */
  protected static final int SCORE_WIDTH = Float.SIZE/Byte.SIZE;

  /**
   * Width in bytes of one encoded port and doc id.
   */
  protected final int width;

  /**
   * Partitioned raw input stream encoder.
   */
  private final byte[] input;

  /**
   * Partitioned raw output stream encoder.
   */
  private final byte[] output;

  /**
   * My port id.
   */
  private final int localPort;
  /**
   * Number of exchange ports keys are spread over; selectPort returns a value in [0, portCount).
   */
  private final int portCount;

  /**
   * One port per table, sized to the table count.
   */
  private final int[] remotePorts;

  /**
   * Remote row doc ids, one per table.
   */
  private final int[] remoteDocs;


  /**
   * The rows codec for a partitioned instance.
   *
   * @param session Session that provides the local port and port count
   * @param size Number of tables
   */
  public RemoteRowCodec(final Session session, int size) {
    this(session, size, 1 + Integer.BYTES);
  }

  /**
   * The rows codec for a partitioned instance.
   *
   * @param session Session that provides the local port and port count
   * @param size Number of tables
   * @param width Width in bytes for local port id and row id. Must match
   * local/remote definition in RowStream
   */
  protected RemoteRowCodec(final Session session, int size, int width) {
    super(size);
    this.width = width;
    this.localPort = session.getLocalPort();
    this.portCount = session.getPortCount();
    // we encode remote rows with two integers: uint8_t[port], int[doc]
    // a max block operation is size rows.
    remotePorts = new int[size];
    remoteDocs = new int[size];
    // Four score bytes, then one width-byte entry per table. Example: size=3 and width=5 give 4 +
    // 15 = 19 bytes.
    int bufferSize = SCORE_WIDTH + (size * width);
    this.input = new byte[bufferSize];
    this.output=  new byte[bufferSize];
  }

  @Override
  public int portCount() {
    return portCount;
  }

  @Override
  public boolean isLocal() {
    return false;
  }

  @Override
  public final int blockSize() {
    // A port and a doc value per table.
    return size*2;
  }

  @Override
  public boolean isLocal(BytesRef key) {
    return selectPort(key) == localPort;
  }

  @Override
  public final int selectPort(BytesRef key) {
    // Selects the ExchangePart for the given key.
    int hash = key.hashCode();
    // Maps a negative hash to -1 - hash, which is never negative, so the modulo stays in range
    // even for Integer.MIN_VALUE. Example: hash=-7 and portCount=4 give 6 % 4 = 2.
    return hash < 0 ? (-1 - hash) % portCount : hash % portCount;
  }

  @Override
  public final void read(int[] block, int offset, int[] ports, int[] docs) {
    // Block entries alternate port and doc per table, so table i sits at offset + 2i and offset +
    // 2i + 1.
    for(int i=0; i < size; i++) {
      ports[i] = block[offset + (i*2)];
      docs[i] = block[offset + (i*2)+1];
    }
  }

  @Override
  public final int write(int[] block, int i, int[] ports, int[] docs) {
    for(int j=0; j < size; j++) {
      block[i + (j*2)] = ports[j];
      block[i + (j*2)+1] = docs[j];
    }
    // Returns the next free block index, which is 2 * size entries further on.
    return i + size + size;
  }

  @Override
  public final void readRow(int[] base, IndexInput input, int[] ports, int[] docs)
          throws IOException {

    for(int i=0; i < size; i++) {
      // Each table's port precedes its delta-coded doc; the read order must match write().
      ports[i] = input.readVInt();
      docs[i] = readDoc(base, input, i);
    }
  }

  @Override
  public final void write(IndexOutput output, int[] buffer, int i) throws IOException {
    for(int j=0; j < size; j++) {
      // Ports are written raw as VInts, while docs go through the shared delta base.
      output.writeVInt(buffer[i + (j*2)]);
      writeDelta(output, j, buffer[i + (j*2)+1]);
    }
  }

  /**
   * Encode a doc id into the partitioned output buffer.
   *
   * @param ports Ordered port numbers.
   * @param docs Ordered doc numbers.
   * @param index Column (table) number
   */
  protected void writeDoc(int[] ports, int[] docs, int index) {
    // Each table has a one-byte port followed by a 4-byte doc, placed after the score bytes.
    int i = SCORE_WIDTH + (index*width);
    // Only the low 8 bits of the port are kept, so ports must fit in 0..255 to survive readDoc.
    output[i] = (byte)ports[index];
    writeInt(i+1, docs[index]);
  }

  /**
   * Decode a doc id from the partitioned input buffer.
   *
   * @param ports Ordered port numbers.
   * @param docs Ordered doc numbers.
   * @param index Column (table) number
   */
  protected void readDoc(int[] ports, int[] docs, int index) {
    int i = SCORE_WIDTH + (index*width);
    // Masking with 0xff reads the port byte as unsigned, giving 0..255.
    ports[index] = 0xff & input[i];
    docs[index] = readInt(i+1);
  }

  /**
   * Write 4 bytes big-endian into the output buffer.
   *
   * @param i Byte offset
   * @param value 4 byte value to write
   */
  protected final void writeInt(int i, int value) {
    output[i] = (byte)(value >> 24);
    output[i+1] = (byte)(value >> 16);
    output[i+2] = (byte)(value >> 8);
    output[i+3] = (byte)(value);
  }

  /**
   * Read 4 bytes big-endian from the input buffer.
   *
   * @param i Byte offset
   * @return 4 byte value read
   */
  protected final int readInt(int i) {
    // Each byte is masked before shifting so sign extension cannot set high bits. This is the
    // inverse of writeInt.
    return ((input[i] & 0xff) << 24) |
           ((input[i+1] & 0xff) << 16) |
           ((input[i+2] & 0xff) << 8) |
           ((input[i+3] & 0xff));
  }
}
