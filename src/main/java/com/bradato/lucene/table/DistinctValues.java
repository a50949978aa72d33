/*
 * Collects the distinct values of a field as byte terms, encoding every typed value into bytes
 * first. Terms go into an in-memory hash. When a temp directory is given and memory passes the
 * limit, flush writes the sorted terms as a segment of one temp file and clears the hash. terms()
 * returns the hash alone or a MultiTerms merge of the hash and every segment, which yields each
 * term once with summed frequency. collect passes each distinct term to a cache field. Subclasses
 * can keep per-term counts through the count hooks.
 */
package com.bradato.lucene.table;

import com.bradato.lucene.NumberUtils;
import com.bradato.lucene.document.FieldCollector;
import com.bradato.lucene.document.cache.CacheField;
import com.bradato.lucene.store.TempDirectory;
import com.bradato.lucene.store.TempFile;
import com.bradato.lucene.util.BinaryUtils;
import com.bradato.lucene.util.ByteTermHash;
import com.bradato.lucene.util.DecimalRegister;
import com.bradato.lucene.util.PriorityQueue;
import com.bradato.lucene.util.resources.Resources;

import java.io.Closeable;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.store.IndexInput;
import org.apache.lucene.store.IndexOutput;
import org.apache.lucene.util.BytesRef;
import org.apache.lucene.util.BytesRefBuilder;

public class DistinctValues extends FieldCollector implements Closeable {
  
  /**
   * Scratch bytes shared by the typed add methods; each call overwrites it before handing it to
   * addBinary.
   */
  private final BytesRefBuilder buffer = new BytesRefBuilder();   
  /**
   * Reused holder that turns a BigDecimal into bytes for addDecimal.
   */
  private final DecimalRegister decimal = new DecimalRegister();
  private final long maxMemoryUsage;
  private final MemoryTerms terms;
  private final TempFile tmp;
  private List<SegmentInfo> segments = new ArrayList<SegmentInfo>();
  /**
   * Counts every added value, duplicates included.
   */
  protected long totalCount = 0;
  private long diskUsage = 0;
    
  public DistinctValues(Resources malloc, TempDirectory temp, long maxMemoryUsage) {
    this.maxMemoryUsage = maxMemoryUsage;
    buffer.grow(1024);
    terms = new MemoryTerms(malloc);
    tmp = temp != null ? new TempFile(temp) : null;
  }
  
  @Override
  public String toString() {
    return "DISTINCT(totalCount=" + totalCount + ", hash=" + terms.hash.size() + ", segments=" + segments.size() + ", diskUsage=" + diskUsage + ")";
  }

  public void reset() {
    if (tmp != null) {
      tmp.close();
    }
    terms.clear();
    totalCount = 0;
    segments.clear();
  }
  
  @Override
  public void close() {
    if (tmp != null) {
      tmp.close();
    }
    terms.close();
    segments = null;
  }

  public int segments() {
    return segments.size();
  }
  
  /**
   * These hooks do nothing here, so every frequency is 1 and flush writes nothing after each term.
   * writeCount and readCount must use matching formats when overridden.
   */
  protected void increment(int termId) {}
  
  protected int getCount(int termId) {
    // typically the count will always be 1 unless the hash keys
    // are tied to arrays for double counting
    return 1;
  }
  
  protected void clearCounts() {
    
  }
  
  protected void writeCount(IndexOutput out, long freq) throws IOException {
    
  }
  
  protected long readCount(IndexInput in) throws IOException {
    return 1;
  }
  
  /**
   * Without segments, hash.getTerm fills terms.term as scratch for ids 1 to size, in hash order.
   * Otherwise the sorted, merged stream is used.
   */
  public void collect(CacheField field, FieldCollector sink, int sinkId) throws IOException {
    if (segments.size() == 0) {
      ByteTermHash hash = terms.hash;
      int lastTermId = hash.size()+1;
      for (int i = 1; i < lastTermId; i++) {
        field.collectBinary(hash.getTerm(terms.term, i), sink,sinkId);
      }    
    } else {
      TermIterator terms = terms();
      while (terms.next()) {
        field.collectBinary(terms.term, sink,sinkId);
      }
    }    
  }
  
  /**
   * Calls reset on the hash each time, which compacts and sorts it. The hash itself is returned
   * when nothing was flushed.
   */
  public final TermIterator terms() throws IOException {
    terms.reset();
    if (segments.size() > 0) {
      // Segments are added only by flush when tmp exists, so tmp is non-null here.
      IndexInput input = tmp.open();
      MultiTerms m = new MultiTerms(segments.size() + 1);
      m.add(terms);
      for (SegmentInfo segment : segments) {
        segment.open(input);
        m.add(segment);
      }
      return m;
    } else {
      return terms;
    }
  }
  
  /**
   * Each term is written as a vint length, its bytes, then writeCount. The longest length is
   * recorded so SegmentInfo can read every term of the segment into one array.
   */
  public void flush() throws IOException {
    if (tmp != null) {
      IndexOutput out = tmp.create();
      SegmentInfo segment = new SegmentInfo();
      segment.termCount = terms.hash.size();
      segment.position = out.getFilePointer();
      terms.reset();
      while (terms.next()) {
        BytesRef term = terms.term;
        segment.maxTermLength = Math.max(segment.maxTermLength, term.length);
        out.writeVInt(term.length);
        out.writeBytes(term.bytes, term.offset, term.length);
        writeCount(out, terms.freq);
      }
      diskUsage = out.getFilePointer();
      segments.add(segment);
      terms.clear();
    }
  }
  
  /**
   * term is valid only until the next call, because each implementation refills or repoints it.
   */
  public abstract static class TermIterator {
    public BytesRef term = new BytesRef();
    public long freq;
    public abstract boolean next() throws IOException ;
  }
  
  private static final class TermsQueue extends PriorityQueue<TermIterator> {
    public TermsQueue(int size) {
      super(size);
    }
    
    @Override
    public boolean lessThan(TermIterator a, TermIterator b) {
      // BytesRef.compareTo compares bytes as unsigned values; every input must be sorted in this
      // order for equal terms to meet at the top of the queue.
      return a.term.compareTo(b.term) < 0;
    }
  }
  
  /**
   * Merges sorted iterators. term points at the winning iterator's BytesRef rather than a copy.
   */
  private final class MultiTerms extends TermIterator {
    final TermsQueue queue;
    TermIterator top = null;
    
    public MultiTerms(int size) {
      queue = new TermsQueue(size);
    }
    
    public void add(TermIterator iter) throws IOException {
      if (iter.next()) {
        queue.fastAdd(iter);
      }
    }
    
    /**
     * Advances and re-adds the previous winner, pops the smallest term, then adds the freq of
     * every other iterator on the same term and advances those, using pushDown or pop. Example:
     * memory "a", "c" and a segment "a", "b" yield "a" with freq 2, then "b", then "c".
     */
    @Override
    public boolean next() throws IOException {
      if (top != null) {
        if (top.next()) {
          queue.fastAdd(top);
        }
      }    
      if (queue.size() > 0) {
        top = queue.pop();
        term = top.term;
        freq = top.freq;
        TermIterator nextTop = queue.top();
        while (nextTop != null && term.compareTo(nextTop.term) == 0) {
          freq += nextTop.freq;
          if (nextTop.next()) {
            queue.pushDown();
          } else {
            queue.pop();
          }
          nextTop = queue.top();
        } 
        return true;
      } else {
        return false;
      }
    }
    
  }
  
  /**
   * After reset, termId walks sorted positions and hash.get maps each position to a hash key whose
   * bytes are copied into term.
   */
  private final class MemoryTerms extends TermIterator {
    private int termCount = 0;
    private int termId =-1;
    private final ByteTermHash hash;
   
    public MemoryTerms(Resources malloc) {
      hash = new ByteTermHash(malloc);
    }
    
    public void add(BytesRef term) {
      int key = hash.add(term);
      increment(key);
    }

    public void reset() {
      termCount = hash.size();
      termId =-1;
      hash.compact();
      hash.sort();
    }
    
    public void clear() {
      hash.clear();
      clearCounts();
    }
    
    @Override
    public boolean next() {
      termId++;
      if (termId < termCount) {
        int key = hash.get(termId);
        freq = getCount(key);
        hash.getTerm(term, key);
        return true;
      } else {
        return false;
      }
    }
    
    public void close() {
      hash.clear();
    }
    
    /**
     * Hash memory plus four bytes per stored term.
     */
    public long getMemoryUsage() {
      return hash.getMemoryUsage() + (hash.size() * (long) Integer.BYTES);
    }
    
  }
  
  /**
   * All segments share one IndexInput, so next seeks to this segment's saved pointer before each
   * read.
   */
  private final class SegmentInfo extends TermIterator {
    private IndexInput input;
    int termCount = 0;
    long position = 0;
    int maxTermLength = 0;
    private int remaining = 0;
    private long pointer = 0;
    
    public void open(IndexInput input) {
      this.input = input;
      remaining = termCount;
      pointer = position;
      // One array sized to the longest term in the segment is allocated on open and reused for
      // every term.
      term.bytes = new byte[maxTermLength];
    }
    
    @Override
    public boolean next() throws IOException {
      if (remaining > 0) {
        remaining--;
        input.seek(pointer);
        term.length = input.readVInt();
        input.readBytes(term.bytes, term.offset, term.length);
        freq = readCount(input);
        pointer = input.getFilePointer();
        return true;
      } else {
        return false;
      }
    }
    
  }
  
  /**
   * The memory check runs before insertion, so after a flush the new value starts the emptied
   * hash. Without tmp there is no flush.
   */
  @Override
  public void addBinary(int i, BytesRef value) throws IOException {
    totalCount++;
    if (tmp != null && terms.getMemoryUsage() > maxMemoryUsage) {
      flush();
    }
    terms.add(value);
  }
  
  @Override
  public void addString(int i, BytesRef value) throws IOException {
    addBinary(i, value);
  }
  
  @Override
  public void addString(int i, CharSequence value) throws IOException {
    // BytesRefBuilder.copyChars encodes the characters as UTF-8.
    buffer.copyChars(value);
    addBinary(i, buffer.get());
  } 
  
  /**
   * Longs, dates and money all use encodeLong, so equal numbers of these kinds produce equal
   * terms; floats and doubles are encoded from their bit patterns.
   */
  @Override
  public void addInteger(int i, int value) throws IOException {
    NumberUtils.encodeInt(buffer.get(), value);
    addBinary(i, buffer.get());
  }

  @Override
  public void addLong(int i, long value) throws IOException {
    NumberUtils.encodeLong(buffer.get(), value);
    addBinary(i, buffer.get());
  }

  @Override
  public void addFloat(int i, float value) throws IOException {
    NumberUtils.encodeInt(buffer.get(), NumberUtils.floatToBits(value));
    addBinary(i, buffer.get());
  }
  
  @Override
  public void addDouble(int i, double value) throws IOException {
    NumberUtils.encodeLong(buffer.get(), NumberUtils.doubleToBits(value));
    addBinary(i, buffer.get());
  }
  
  @Override
  public void addBoolean(int i, boolean value) throws IOException {
    NumberUtils.encodeBoolean(buffer.get(), value);
    addBinary(i, buffer.get());
  }
  
  @Override
  public void addDate(int i, long value) throws IOException {
    NumberUtils.encodeLong(buffer.get(), value);
    addBinary(i, buffer.get());
  }
  
  @Override
  public void addMoney(int i, long value) throws IOException {
    NumberUtils.encodeLong(buffer.get(), value);
    addBinary(i, buffer.get());
  }

  @Override
  public void addDecimal(int i, BigDecimal value) throws IOException {
    decimal.setValue(value);
    addBinary(i, decimal.toBytesRef());
  }

  @Override
  public void addPoint(int i, double x, double y) throws IOException {
    BinaryUtils.encodePoint(buffer.get(), x, y);
    addBinary(i, buffer.get());
  }

  @Override
  public void addGroupKey(int i, BytesRef value) throws IOException {
    addBinary(i, value);
  }

}
