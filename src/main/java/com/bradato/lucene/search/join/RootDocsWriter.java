/*
 * Collects root hits in a bounded in-memory buffer and spills it to one temporary file whenever it
 * fills. Each flush sorts the buffer by doc id and merges duplicate ids. It writes 12-byte records
 * (segment-local doc, root score bits, child score bits) and keeps per-segment file ranges plus a
 * seek table in a FlushInfo. scorer(segmentId) hands the unflushed buffer's entries and one reader
 * per non-empty flush range to RootDocsDisjunction. Opening the first reader closes the output, so
 * all adds come before any scorer call, and close deletes the temp file.
 */
package com.bradato.lucene.search.join;

import com.bradato.lucene.search.BradatoSearcher;
import com.bradato.lucene.search.QueryLimits;
import com.bradato.lucene.search.query.QueryExplain;
import com.bradato.lucene.store.TempDirectory;
import com.bradato.lucene.util.SeekTable;
import com.bradato.lucene.util.SegmentOffsets;
import com.bradato.lucene.util.SortUtils;
import com.bradato.lucene.util.Sortable;
import com.bradato.lucene.util.resources.Resources;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.store.IndexInput;
import org.apache.lucene.store.IndexOutput;
import org.apache.lucene.util.ArrayUtil;

/**
 * Implementation of {@link RootDocs} based on external merge sort.
 */
final class RootDocsWriter extends RootDocs implements Closeable {

  public static final int DEFAULT_SKIP_INTERVAL = 64;
  /**
   * This is the in-memory cost of one buffered entry across four parallel 4-byte arrays, not the
   * 12-byte on-disk record.
   */
  private static final int RECORD_SIZE = Integer.BYTES + Integer.BYTES + Float.BYTES + Float.BYTES;

  private final Resources resources;
  private final SegmentOffsets offsets;
  private final RootDocsBuffer buffer;
  private final List<FlushInfo> segments = new ArrayList<>();
  private final int skipInterval;
  private final int capacity;
  private final TempDirectory store;
  private String tmpFile = null;
  private IndexOutput output = null;
  private IndexInput input = null;

  public RootDocsWriter(BradatoSearcher searcher) {
    this(searcher.getResources(),
         searcher.getSegmentOffsets(),
         searcher.getTempDirectory(),
         QueryLimits.getRootDocsBufferSize(searcher),
         QueryLimits.getRootDocsSkipInterval(searcher));
  }

  public RootDocsWriter(Resources resources, SegmentOffsets offsets, TempDirectory store, int bufferSize, int skipInterval) {
    this.resources = resources;
    this.skipInterval = skipInterval;
    // The byte budget becomes an entry count; for example, 1,048,576 bytes / 16 gives 65,536
    // buffered entries.
    this.capacity = bufferSize / RECORD_SIZE;
    this.store = store;
    this.offsets = offsets;
    this.buffer = new RootDocsBuffer(resources, capacity);
  }

  @Override
  public void add(int doc, float score, float childScore) throws IOException {
    // Spill before adding, so the buffer never holds more than capacity entries.
    if (buffer.size == buffer.capacity) {
      flush();
    }
    buffer.add(doc, score, childScore);
  }

  private RootDocsReader open(FlushInfo info, int segmentId) throws IOException {
    // Closing the output makes the written bytes readable. From then on, all readers share one
    // input that each of them clones.
    if (output != null) {
      output.close();
      output = null;
    }
    if (input == null) {
      input = store.openInput(tmpFile);
    }
    return new RootDocsReader(input, info, segmentId, offsets.getOffset(segmentId));
  }

  @Override
  public RootDocsScorer scorer(int segmentId) throws IOException {
    // The extra slot holds the buffer's own scorer alongside one reader per flush.
    final List<RootDocsScorer> scorers = new ArrayList<>(segments.size() + 1);

    RootDocsScorer s = buffer.open(offsets, segmentId);
    if (s != null) {
      scorers.add(s);
    }

    for (FlushInfo info : segments) {
      // A flush that held no docs for this segment has start equal to end and gets no reader.
      if (info.start[segmentId] < info.end[segmentId]) {
        scorers.add(open(info, segmentId));
      }
    }

    return RootDocsDisjunction.valueOf(scorers);
  }

  private void flush() throws IOException {
    // Only the first flush creates the file; later flushes append to it, so each FlushInfo stores
    // absolute file pointers.
    if (output == null) {
      tmpFile = store.next();
      output = store.createOutput(tmpFile);
    }

    SeekTable seek = new SeekTable(resources, output.getFilePointer());
    // A flush writes at most capacity records, so skip entries can only appear when skipInterval <
    // capacity. Otherwise the table stays empty, and RootDocsReader.advance skips it.
    if (skipInterval < capacity) {
      seek.add(Integer.MIN_VALUE, output.getFilePointer());
    }
    FlushInfo info = new FlushInfo(seek, offsets.size());

    int segmentId = 0;
    int segmentOffset = 0;
    int nextOffset = offsets.getOffset(segmentId + 1);

    info.start[segmentId] = output.getFilePointer();
    buffer.sort();

    int i = 0;
    int ptr = buffer.index[i];
    int count = 0;
    do {
      int doc = buffer.docs[ptr];
      float score = buffer.scores[ptr];
      float childScore = buffer.childScores[ptr];
      // Crossing one or more segment boundaries closes the current range and opens the next at the
      // same position. For example, with offsets 0, 100, 250 and a first doc of 260, segments 0
      // and 1 get empty ranges and segment 2 starts there.
      while (doc >= nextOffset) {
        long pos = output.getFilePointer();
        info.end[segmentId] = pos;
        segmentId++;
        segmentOffset = nextOffset;
        nextOffset = offsets.getOffset(segmentId + 1);
        info.start[segmentId] = pos;
      }

      i++;
      // Duplicate ids are merged into one record, keeping the highest root score and summing child
      // scores: (1.5, 0.2) and (0.9, 0.3) become (1.5, 0.5).
      while (i < buffer.size && buffer.docs[(ptr = buffer.index[i])] == doc) {
        score = Math.max(score, buffer.scores[ptr]);
        childScore += buffer.childScores[ptr];
        i++;
      }

      // A skip entry is added every skipInterval records, across segment boundaries. It stores the
      // global doc id and the position of the record about to be written.
      if (count == skipInterval) {
        seek.add(doc, output.getFilePointer());
        count = 0;
      }

      output.writeInt(doc - segmentOffset);
      output.writeInt(Float.floatToIntBits(score));
      output.writeInt(Float.floatToIntBits(childScore));
      count++;
    } while (i < buffer.size);

    // Segments after the last written doc keep start and end at 0, which scorer treats as empty.
    info.end[segmentId] = output.getFilePointer();
    // The size spans the whole flush, from segment 0's start to the last written segment's end.
    info.diskSize = info.end[segmentId] - info.start[0];

    if (skipInterval < capacity) {
      seek.add(Integer.MAX_VALUE, output.getFilePointer());
    }

    segments.add(info);

    // The arrays are kept and only the size is reset, so the next fill reuses the grown capacity.
    buffer.clear();
  }

  @Override
  public void close() throws IOException {
    // A non-null output means no reader was ever opened, so the file is deleted through whichever
    // handle is still live.
    if (output != null) {
      store.delete(tmpFile, output);
      output = null;
    } else if (input != null) {
      store.delete(tmpFile, input);
      input = null;
    }
  }

  @Override
  public QueryExplain explain() {
    long diskSize = 0;
    long memSize = buffer.memSize();
    for (FlushInfo info : segments) {
      diskSize += info.diskSize();
      memSize += info.seek.memSize();
    }

    QueryExplain explain = new QueryExplain();
    explain.addMemoryUsage("mem-usage", memSize);
    explain.addMemoryUsage("disk-usage", diskSize);
    // This counts flushes written to disk, not index segments.
    explain.addCounter("segments", segments.size());
    return explain;
  }


  /**
   * Holds per-flush byte ranges for each index segment plus that flush's seek table; the start and
   * end arrays are indexed by segment id.
   */
  private static final class FlushInfo {

    private final SeekTable seek;
    private final long[] start;
    private final long[] end;
    private long diskSize = 0;

    public FlushInfo(SeekTable seek, int size) {
      this.seek = seek;
      this.start = new long[size];
      this.end = new long[size];
    }

    public long diskSize() {
      return diskSize;
    }
  }

  /**
   * Four parallel arrays are filled in insertion order. Sorting permutes only index, so every
   * comparison and read goes through index to the slot holding the entry.
   */
  private static class RootDocsBuffer implements Sortable {

    private int[] index;
    private int[] docs;
    private float[] scores;
    private float[] childScores;
    private final Resources resources;
    private final int capacity;

    private int size = 0;
    private int top;
    private boolean sorted = false;

    public RootDocsBuffer(Resources resources, int capacity) {
      this.resources = resources;
      this.capacity = capacity;

      // Arrays start at no more than 1024 entries and grow on demand up to capacity.
      int initCapacity = Math.min(1024, capacity);
      this.index = resources.newIntArray(initCapacity);
      this.docs = resources.newIntArray(initCapacity);
      this.scores = resources.newFloatArray(initCapacity);
      this.childScores = resources.newFloatArray(initCapacity);
    }

    @Override
    public void setTop(int i) {
      top = docs[index[i]];
    }

    @Override
    public int compareTop(int i) {
      // top holds either the pivot doc from setTop or the target set by seek, so one comparison
      // serves both sorting and bisection.
      return top - docs[index[i]];
    }

    @Override
    public void swap(int a, int b) {
      int tmp = index[a];
      index[a] = index[b];
      index[b] = tmp;
    }

    public void add(int doc, float score, float childScore) {
      if (size == index.length) {
        int oldCapacity = index.length;
        // Growth is amortized by ArrayUtil.oversize but never exceeds capacity, which add relies
        // on to trigger a flush.
        int newCapacity = Math.min(capacity, ArrayUtil.oversize(size + 1, RECORD_SIZE));
        index = resources.copyOf(index, newCapacity);
        docs = resources.copyOf(docs, newCapacity);
        scores = resources.copyOf(scores, newCapacity);
        childScores = resources.copyOf(childScores, newCapacity);
        resources.freeArray(oldCapacity, (long)RECORD_SIZE);
      }
      // A new entry points to its own slot until the next sort, which is why sorted is reset.
      index[size] = size;
      docs[size] = doc;
      scores[size] = score;
      childScores[size] = childScore;
      sorted = false;
      size++;
    }

    public void sort() throws IOException {
      if (!sorted) {
        SortUtils.sort(this, 0, size);
        sorted = true;
      }
    }

    public void clear() {
      size = 0;
      // An empty buffer counts as sorted, so sort does no work until the next add.
      sorted = true;
    }

    public int seek(int target) throws IOException {
      return seek(target, 0, size);
    }

    public int seek(int target, int start, int end) throws IOException {
      top = target;
      return SortUtils.bisectLeft(this, start, end);
    }

    public RootDocsScorer open(SegmentOffsets offsets, int segmentId) throws IOException {
      sort();

      int offset = offsets.getOffset(segmentId);
      // Bisecting on this segment's offset and the next segment's offset gives the positions of
      // entries whose global ids fall in this segment.
      int start = seek(offset);
      int end = seek(offsets.getOffset(segmentId + 1));
      if (start < end) {
        return new BufferScorer(this, start, end, offset);
      }

      return null;
    }

    public long memSize() {
      return index.length * (long)RECORD_SIZE;
    }

    public double fillRate() {
      return ((double)size / (double)index.length) * 100.0;
    }
  }

  private static class BufferScorer extends RootDocsScorer {

    private final RootDocsBuffer buffer;
    private final int offset;
    private int i;
    private final int end;

    public BufferScorer(RootDocsBuffer buffer, int start, int end, int offset) {
      this.buffer = buffer;
      // Starting one before start lets the first nextDoc land on start.
      this.i = start - 1;
      this.end = end;
      this.offset = offset;
    }

    @Override
    public int nextDoc() {
      i++;
      return doNext();
    }

    @Override
    public int advance(int target) throws IOException {
      // A segment-local target is made global by adding offset, and the search begins after the
      // current entry.
      i = buffer.seek(target + offset, i + 1, end);
      return doNext();
    }

    private int doNext() {
      if (i < end) {
        int ptr = buffer.index[i];
        int d = buffer.docs[ptr];

        rootScore = buffer.scores[ptr];
        childScore = buffer.childScores[ptr];
        // Duplicates are merged the same way as in flush, and i is left on the last duplicate so
        // the next step passes all of them.
        for (int ni = i + 1; ni < end && buffer.docs[(ptr = buffer.index[ni])] == d; ni++) { //NOSONAR - prefer basic "for" loop
          rootScore = Math.max(rootScore, buffer.scores[ptr]);
          childScore += buffer.childScores[ptr];
          i = ni;
        }

        doc = d - offset;
      } else {
        // Integer.MAX_VALUE equals DocIdSetIterator.NO_MORE_DOCS, which signals exhaustion.
        doc = Integer.MAX_VALUE;
      }

      return doc;
    }
  }

  private static class RootDocsReader extends RootDocsScorer {

    private final SeekTable seek;
    private final IndexInput input;
    private final long endOffset;
    private final int segmentOffset;

    public RootDocsReader(IndexInput input, FlushInfo info, int segmentId, int segmentOffset) throws IOException {
      this.seek = info.seek;
      // Each reader gets its own clone, so several readers can move through the shared file
      // independently.
      this.input = input.clone();
      this.input.seek(info.start[segmentId]);
      this.endOffset = info.end[segmentId];
      this.segmentOffset = segmentOffset;
    }

    @Override
    public int nextDoc() throws IOException {
      // endOffset bounds this segment's range within the flush; each record is three 4-byte ints.
      if (input.getFilePointer() < endOffset) {
        doc = input.readInt();
        rootScore = Float.intBitsToFloat(input.readInt());
        childScore = Float.intBitsToFloat(input.readInt());
      } else {
        doc = Integer.MAX_VALUE;
      }

      return doc;
    }

    @Override
    public int advance(int target) throws IOException {
      if (seek.size() != 0) {
        // Seek-table keys are global doc ids, so the local target is shifted by the segment
        // offset. The reader only jumps forward, never back before its current position.
        long pos = seek.seek(target + segmentOffset);
        if (pos > input.getFilePointer()) {
          input.seek(pos);
        }
      }

      // TODO: Use bisection to search target
      do {
        nextDoc();
      } while (doc < target);

      return doc;
    }
  }
}
