package com.bradato.lucene.search.groupby;

import java.io.IOException;
import java.util.Arrays;

import org.apache.lucene.store.IndexInput;
import org.apache.lucene.store.IndexOutput;
import org.apache.lucene.util.BytesRef;

/**
 * Defines the encoding scheme for table ids and row ids on this cluster.
 * It presumes fully partitioned (query exchange) tables. This is best suited for
 * GroupBy tables.
 *
 * Block encoding is as follows:
 *
 * BlockSize = tables
 *
 * eg: size=2: [1]:a [2]:a [1]:b [2]:b
 * eg: size=3; [1]:a [2]:a [1]:b [2]:b [1]:c [2]:c
 *
 * Stream Encoding:
 *
 * Row   = &lt;delta&gt; [&lt;delta&gt; ...]
 */
class RowCodec {
  /**
   * Number of tables per row.
   */
  protected final int size;

  /**
   * Previous row value for computing deltas.
   */
  private final int[] base;

  /**
   *
   * @param size Number of tables
   */
  public RowCodec(int size) {
    this.size = size;
    // Per-table delta base. It starts at 0 and is shared by every writeDelta call on this codec.
    this.base = new int[size];
  }

  public boolean isLocal() {
    return true;
  }

  public int portCount() {
    return 1;
  }

  public boolean isLocal(BytesRef key) {
    return true;
  }

  public int selectPort(BytesRef key) {
    return 0;
  }

  /**
   * Return the number of parallel streams (tables).
   * @return Count
   */
  public final int size() {
    return size;
  }

  public int blockSize() {
    return size;
  }

  /**
   * No port value.
   */
  public int write(int[] block, int i, int[] ports, int[] docs) {
    for(int j=0; j < size; j++) {
      // Block entries are docs only, one per table, in table order.
      block[i + j] = docs[j];
    }
    return i + size;
  }

  public void read(int[] block, int i, int[] ports, int[] docs) {
    for(int j=0; j < size; j++) {
      docs[j] = block[i + j];
    }
  }

  public void reset() {
    // Must be called between independent streams, because writeDelta deltas depend on the last
    // value written.
    Arrays.fill(base, 0);
  }

  public void write(IndexOutput output, int[] buffer, int i) throws IOException {
    for(int j=0; j < size; j++) {
      // The buffer holds one doc per table starting at i, matching write(int[],...).
      writeDelta(output, j, buffer[i + j]);
    }
  }
  
  public void readRow(int[] base, IndexInput input, int[] ports, int[] docs)
        throws IOException {
    for(int i=0; i < size; i++) {
      docs[i] = readDoc(base, input, i);
    }
  }

  /**
   * Decodes into the caller's base array, so each stream needs its own base that starts at zero.
   */
  public final int readDoc(int[] base, IndexInput input, int i) throws IOException {
    // delta/null encoding
    long delta = input.readVLong();
    // A value of 1 means null. It returns -1 and resets the base, so the next value is coded
    // against 0.
    if(delta == 1) {
      // 1 = null, resets the base
      base[i] = 0x00;
      return -1;
    } else if((delta & 0x01) == 0) {
      // An even code means the value went down: value = base - delta/2, the inverse of writeDelta.
      base[i] -= delta >>> 1;
    } else {
      base[i] += delta >>> 1;
    } 
    return base[i];
  }

  public final void writeDelta(IndexOutput output, int i, int value) throws IOException {
    // delta/null encoding
    if (value < 0) {
      // negative value = null, written as 1
      output.writeVLong(1);
      base[i] = 0x00;
    } else {
      // negative deltas have the sign flipped and the low bit set.
      long delta = base[i] - value;
      // A signed delta is zigzag coded so that 1 stays free for null. Example: base=10, value=13
      // gives delta -3, written as 7, and read back as 10 + 3.
      if (delta < 0) {
        output.writeVLong(delta*-2+1);
      } else {
        output.writeVLong(delta*2);
      }
      // The base advances only for non-null values. A null resets it to 0, matching readDoc.
      base[i] = value;
    }
  }
}
