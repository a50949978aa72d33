/*
 * Collects the distinct long values of a field, turning ints, floats, doubles, booleans, dates and
 * money into longs first. Values go into an in-memory hash. When a temp directory is given and the
 * hash's memory passes the limit, flush writes the hash's sorted terms as a new segment of one
 * temp file and empties the hash. Reading back walks the hash directly or, once segments exist,
 * merges the sorted hash with every segment through TermsQueue, so a value that appears in several
 * runs comes out once. Subclasses can keep per-term counts through the count hooks.
 */
package com.bradato.lucene.table;

import com.bradato.lucene.NumberUtils;
import com.bradato.lucene.document.FieldCollector;
import com.bradato.lucene.schema.FieldType;
import com.bradato.lucene.store.TempDirectory;
import com.bradato.lucene.store.TempFile;
import com.bradato.lucene.util.NumericTermHash;
import com.bradato.lucene.util.PriorityQueue;
import com.bradato.lucene.util.resources.Resources;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.store.DataInput;
import org.apache.lucene.store.DataOutput;
import org.apache.lucene.store.IndexInput;
import org.apache.lucene.store.IndexOutput;

/**
 * Calculates the distinct values of a field and the count of each value. If a temporary
 * directory is provided, terms are spilled to disk once the memory limit is exceeded.
 */
public class DistinctNumbers extends FieldCollector implements Closeable {

  /**
   * Byte limit checked before each add; it has effect only when tmp exists.
   */
  private final long maxMemoryUsage;
  private final MemoryTerms terms;
  private final TempFile tmp;
  /**
   * One entry per flushed run of sorted terms, all stored in the single temp file.
   */
  private List<SegmentInfo> segments = new ArrayList<SegmentInfo>();
  /**
   * Counts every added value, duplicates included.
   */
  protected long totalCount = 0;
  private long diskUsage = 0;
    
  public DistinctNumbers(Resources malloc, TempDirectory temp, long maxMemoryUsage) {
    this.maxMemoryUsage = maxMemoryUsage;
    terms = new MemoryTerms(malloc);
    tmp = temp != null ? new TempFile(temp) : null;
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
  public String toString() {
    return "DISTINCT(totalCount=" + totalCount + ", hash=" + terms.hash.size() + ", segments=" + segments.size() + ", diskUsage=" + diskUsage + ")";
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
   * These hooks do nothing here, so every term has frequency 1 and nothing follows a term on disk.
   * flush writes with writeCount and SegmentInfo reads with readCount, so a subclass must override
   * both in matching formats.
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
   * Sorts the hash and opens every segment on one shared IndexInput. The capacity is the segment
   * count plus one for the memory terms, and only iterators that have a first term join the queue.
   */
  private TermsQueue terms() throws IOException {
    TermsQueue m = new TermsQueue(segments.size() + 1);
    terms.reset();
    m.add(terms);
    if (tmp != null) {
      IndexInput input = tmp.open();
      for (SegmentInfo segment : segments) {
        segment.open(input);
        m.add(segment);
      }
    }
    return m;
  }
  
  /**
   * Writes the hash's terms in sorted order as zigzag longs, each followed by writeCount, then
   * clears the hash. Without a temp file nothing happens and the hash is kept.
   */
  public void flush() throws IOException {
    if (tmp != null) {
      IndexOutput out = tmp.create();
      SegmentInfo segment = new SegmentInfo();
      segment.termCount = terms.hash.size();
      segment.position = out.getFilePointer();
      terms.reset();
      while (terms.next()) {
        out.writeZLong(terms.term);
        writeCount(out, terms.freq);
      }
      diskUsage = out.getFilePointer();
      segments.add(segment);
      terms.clear();
      
    }
  }
  
  public void collect(FieldType type, FieldCollector sink, int sinkId) throws IOException {
    // With no segments the hash is read by id from 1 to size, without sorting. Otherwise the
    // merged stream is used, which is sorted and has no repeats.
    if (segments.size() == 0) {
      NumericTermHash hash = terms.hash;
      int lastTermId = hash.size()+1;
      for (int i = 1; i < lastTermId; i++) {
        sink.addNumeric(sinkId, type, hash.getTerm(i));
      }    
    } else {
      TermsQueue terms = terms();
      while (terms.next()) {
        sink.addNumeric(sinkId, type, terms.term);
      }
    }
  }
  
  /**
   * Format: each value is a byte 1 followed by a zigzag long, and one 0 byte ends the list; load
   * reads exactly this layout.
   */
  public void save(DataOutput output) throws IOException {
    if (segments.size() == 0) {
      NumericTermHash hash = terms.hash;
      
      int lastTermId = hash.size()+1;
      for (int i = 1; i < lastTermId; i++) {
        output.writeByte((byte)1);
        output.writeZLong(hash.getTerm(i));
      }
    } else {
      TermsQueue terms = terms();
      while (terms.next()) {
        output.writeByte((byte)1);
        output.writeZLong(terms.term);
      }
    }
    output.writeByte((byte)0);
  }
  
  /**
   * Each saved value goes through addLong with index 0, so it counts toward totalCount and may
   * trigger a flush. A first byte other than 1 loads nothing.
   */
  public void load(DataInput input) throws IOException {
    byte b = input.readByte();
    while (b == 1) {
      addLong(0, input.readZLong());
      b = input.readByte();
    }
  }
  
  /**
   * K-way merge of sorted iterators ordered by their current term; term and freq hold the result
   * of the last next() call.
   */
  private static final class TermsQueue extends PriorityQueue<TermIterator> {
    TermIterator top = null;
    long term = 0L;
    long freq = 0L;
    
    public TermsQueue(int size) {
      super(size);
    }
    
    public void add(TermIterator iter) throws IOException {
      if (iter.next()) {
        fastAdd(iter);
      }
    }
    
    /**
     * First advances the iterator returned last time and puts it back if it has more terms. Then
     * it pops the smallest term and, while the new top holds the same term, adds that iterator's
     * freq and advances it, using pushDown to restore order or pop when it runs out. Example:
     * memory 3, 7 and a segment 3, 5 yield 3 with freq 2, then 5, then 7.
     */
    public boolean next() throws IOException {
      if (top != null) {
        if (top.next()) {
          fastAdd(top);
        }
      }
      if (size() > 0) {
        top = pop();
        term = top.term;
        freq = top.freq;
        TermIterator nextTop = top();        
        while (nextTop != null && term == nextTop.term) {
          freq += nextTop.freq;
          if (nextTop.next()) {
            pushDown();
          } else {
            pop();
          }
          nextTop = top();
        } 
        return true;
      } else {
        return false;
      }
    }
    
    @Override
    public boolean lessThan(TermIterator a, TermIterator b) {
      return a.term < b.term;
    }
    
  }
  
  private static abstract class TermIterator {
    public long term;
    public long freq;
    public abstract boolean next() throws IOException ;
  }
  
  /**
   * After reset, termId walks sorted positions and hash.get maps each position to a hash key.
   */
  private final class MemoryTerms extends TermIterator {
    private int termCount = 0;
    private int termId =-1;
    private final NumericTermHash hash;
   
    public MemoryTerms(Resources malloc) {
      hash = new NumericTermHash(malloc);
    }
    
    public void add(long term) {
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
        term = hash.getTerm(key);
        freq = getCount(key);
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
   * All segments share one IndexInput, so next seeks to this segment's own saved pointer before
   * every read and stores the new pointer afterwards.
   */
  private final class SegmentInfo extends TermIterator {
    private IndexInput input;
    int termCount = 0;
    long position = 0;
    private int remaining = 0;
    private long pointer = 0;
    
    public void open(IndexInput input) {
      this.input = input;     
      remaining = termCount;
      pointer = position;
    }
    
    @Override
    public boolean next() throws IOException {
      if (remaining > 0) {
        remaining--;
        input.seek(pointer);
        term = input.readZLong();
        freq = readCount(input);
        pointer = input.getFilePointer();
        return true;
      } else {
        return false;
      }
    }
    
  }
  
  @Override
  public void addNumeric(int i, FieldType type, long bits) throws IOException {
    addLong(i, bits);
  }

  /**
   * The memory check runs before the value is inserted, so after a flush the new value is the
   * first term of the emptied hash. Without tmp the hash keeps growing past the limit.
   */
  @Override
  public void addLong(int i, long value) throws IOException {
    totalCount++;
    if (tmp != null && terms.getMemoryUsage() > maxMemoryUsage) {
      flush();
    }
    terms.add(value);
  }
  
  @Override
  public void addInteger(int i, int value) throws IOException {
    addLong(i, value);
    
  }

  @Override
  public void addFloat(int i, float value) throws IOException {
    addLong(i, NumberUtils.floatToBits(value));
  }
  
  @Override
  public void addDouble(int i, double value) throws IOException {
    addLong(i, NumberUtils.doubleToBits(value));
  }
  
  @Override
  public void addBoolean(int i, boolean value) throws IOException {
    addLong(i, value ? 1L : 0L);
  }
  
  @Override
  public void addDate(int i, long value) throws IOException {
    addLong(i, value);
  }
  
  @Override
  public void addMoney(int i, long value) throws IOException {
    addLong(i, value);
  }


}
