/*
 * Stores decimal facet terms as encoded byte strings packed end to end, where offsets[i] and
 * offsets[i + 1] bound term i. Terms are appended through add into a block buffer, and finish
 * turns that buffer into the data array that seek, get, compareTo and the range searches read.
 * Copies made by terms share offsets and data and attach a statistics collector chosen by the
 * request. A single DecimalRegister converts between term bytes, BigDecimal values and range
 * bounds.
 */
package com.bradato.lucene.search.facet;

import com.bradato.lucene.util.ByteBlockBuilder;
import com.bradato.lucene.util.BytesRefUtils;
import com.bradato.lucene.util.DecimalRegister;
import com.bradato.lucene.util.resources.Resources;
import com.bradato.sdk.search.facet.FacetRange;
import com.bradato.sdk.search.facet.FacetRequest;
import com.bradato.sdk.search.facet.FacetStatistics;
import com.bradato.sdk.search.facet.RangeFacetBucket;
import com.bradato.sdk.search.facet.TermFacetBucket;

import java.math.BigDecimal;

import org.apache.lucene.util.BytesRef;

/** Terms for NUMBERs */
public final class DecimalTerms extends FacetTerms {

  /**
   * No-op collector shared by every instance that does not calculate statistics; its get returns
   * null.
   */
  private static final DecimalStats NULL_STATS = new DecimalStats();

  /**
   * Scratch register reused by decode, get, binarySearch and encode, so each call overwrites the
   * previous value.
   */
  private final DecimalRegister decimal = new DecimalRegister();

  private final int[] offsets;

  /**
   * Null until finish copies the buffer out, and a copy made by terms takes whatever reference is
   * here at that moment.
   */
  private byte[] data;

  private int maxTerm;
  private ByteBlockBuilder buffer;
  private final DecimalStats stats;

  public DecimalTerms(final Resources malloc, final int count) {
    this.buffer = new ByteBlockBuilder(malloc, ByteBlockBuilder.BlockSize.BLOCK_8K);
    // One slot more than the term count, so the end of the last term has a place; offsets[0] = 0
    // starts the first term at byte 0.
    offsets = malloc.newIntArray(count + 1);
    offsets[0] = 0;
    maxTerm = -1;
    stats = NULL_STATS;
  }

  private DecimalTerms(final DecimalTerms terms, final DecimalStats stats) {
    offsets = terms.offsets;
    data = terms.data;
    maxTerm = terms.maxTerm;
    this.stats = stats;
    // Points the inherited scratch term at the shared bytes, so seek only has to set offset and
    // length.
    bytesTerm.bytes = data;
  }

  @Override
  public DecimalTerms terms(final FacetRequest request) {
    // Only requests that ask for statistics get a BigDecimalStats; the base instance always keeps
    // NULL_STATS.
    if (request.isCalculateStatistics()) {
      return new DecimalTerms(this, new BigDecimalStats());
    } else {
      return new DecimalTerms(this, NULL_STATS);
    }
  }

  @Override
  public int capacity() {
    // Reports the offsets length, which is one more than the count passed to the constructor.
    return offsets.length;
  }

  @Override
  public int maxTerm() {
    return maxTerm;
  }

  @Override
  public void seek(final int termId) {
    // With offsets {0, 3, 5}, term 1 is the 2 bytes starting at byte 3.
    bytesTerm.offset = offsets[termId];
    bytesTerm.length = offsets[termId + 1] - bytesTerm.offset;
  }

  @Override
  public int compareTo(final FacetTerms o) {
    final byte[] ab = bytesTerm.bytes;
    int ai = bytesTerm.offset;

    final byte[] bb = o.bytesTerm.bytes;
    int bi = o.bytesTerm.offset;

    // Bytes compare as unsigned, so 0x80 sorts after 0x7F; when one term is a prefix of the other,
    // the length difference at the end puts the shorter one first.
    final int end = ai + Math.min(bytesTerm.length, o.bytesTerm.length);
    while (ai < end) {
      final int cmp = (ab[ai] & 0xff) - (bb[bi] & 0xff);
      if (cmp != 0) {
        return cmp;
      }

      ai++;
      bi++;
    }

    return bytesTerm.length - o.bytesTerm.length;
  }

  @Override
  public int compare(final BytesRef a, final BytesRef b) {
    return a.compareTo(b);
  }

  @Override
  public BigDecimal decode(final BytesRef term) {
    decimal.setValue(term);
    return decimal.toBigDecimal();
  }

  @Override
  public void add(final BytesRef term) {
    maxTerm++;
    buffer.writeBytes(term);
    // Records where the new term ends, which is also where the next term will start.
    offsets[maxTerm + 1] = buffer.size();
  }

  @Override
  public void finish() {
    try {
      // Writes the final end offset again and then takes the bytes out; the finally closes the
      // buffer even if the copy fails, and because buffer is then nulled, add cannot be used
      // afterwards.
      offsets[maxTerm + 1] = buffer.size();
      data = buffer.toByteArray();
      bytesTerm.bytes = data;
    } finally {
      buffer.close();
    }
    buffer = null;
  }

  @Override
  public BigDecimal get(final int index) {
    final int offset = offsets[index];
    decimal.setValue(data, offset, offsets[index + 1] - offset);
    return decimal.toBigDecimal();
  }

  @Override
  public TermFacetBucket getBucket(final BytesRef term, final long count) {
    final BigDecimal value = decode(term);
    return new TermFacetBucket(value, count);
  }

  @Override
  public TermFacetBucket getBucket(final int index, final long count) {
    final BigDecimal value = get(index);
    return new TermFacetBucket(value, count);
  }

  @Override
  public boolean supportsRange() {
    return true;
  }

  @Override
  public RangeFacetBucket getBucket(final FacetRange range, final long count) {
    return new RangeFacetBucket(range, count);
  }

  private int binarySearch(final Object value, final int startIndex, final int endIndex) {
    decimal.setValue(value);
    return BytesRefUtils.binarySearch(offsets, data, decimal.toBytesRef(), startIndex, endIndex);
  }

  private BytesRef encode(final Object value, final String defaultValue) {
    // A null bound is not encoded and falls back to the caller's fixed default term.
    if (value != null) {
      decimal.setValue(value);
      return decimal.toBytesRef();
    }
    return new BytesRef(defaultValue);
  }

  @Override
  public BytesRef getStartTerm(final FacetRange range) {
    return encode(range.getMinValue(), "");
  }

  @Override
  public BytesRef getEndTerm(final FacetRange range) {
    return encode(range.getMaxValue(), "\u007f\u007f");
  }

  @Override
  public int seekStart(final FacetRange range) {
    final Object value = range.getMinValue();
    // With no minimum the range starts at index 0; otherwise the searched position over indexes 0
    // to maxTerm is used.
    return value == null ? 0 : binarySearch(value, 0, maxTerm);
  }

  @Override
  public int seekEnd(final FacetRange range, final int start) {
    final Object value = range.getMaxValue();
    // With no maximum the end is one past the last term, and any searched end is held to maxTerm +
    // 1 at most.
    return value == null ? (maxTerm + 1) : Math.min(maxTerm + 1, binarySearch(value, start, maxTerm));
  }

  @Override
  public TermComparator getComparator() {
    // A new comparator is made per call because each one holds scratch BytesRef fields that
    // compare overwrites.
    return new DecimalTermComparator();
  }

  /**
   * Points a caller's BytesRef at term termId inside data, without copying any bytes.
   */
  private void seek(final BytesRef term, final int termId) {
    term.bytes = data;
    term.offset = offsets[termId];
    term.length = offsets[termId + 1] - term.offset;
  }

  private static final class DecimalTermComparator implements TermComparator<DecimalTerms> {

    private final BytesRef aBytes = new BytesRef();
    private final BytesRef bBytes = new BytesRef();

    @Override
    public int compare(final DecimalTerms a, final int at, final DecimalTerms b, final int bt) {
      a.seek(aBytes, at);
      b.seek(bBytes, bt);
      return aBytes.compareTo(bBytes);
    }
  }

  @Override
  protected void addStatistics(final int index, final long count) {
    final int offset = offsets[index];
    // Turns the term index into its byte slice for the collector, using the same bounds as seek.
    stats.add(data, offset, offsets[index + 1] - offset, count);
  }

  @Override
  protected void addStatistics(final BytesRef term, final long count) {
    stats.add(term.bytes, term.offset, term.length, count);
  }

  @Override
  public FacetStatistics getStatistics() {
    return stats.get();
  }

  private static class DecimalStats {

    public void add(final byte[] value, final int offset, final int length, final long count) {
    }

    public FacetStatistics get() {
      return null;
    }
  }

  /**
   * Accumulates count-weighted statistics in double precision: a value 2.5 added with count 3 adds
   * 3 to the count, 7.5 to the sum and 18.75 to the sum of squares.
   */
  private static final class BigDecimalStats extends DecimalStats {
    private final DecimalRegister decimal = new DecimalRegister();
    private long totalCount = 0;
    private double minValue = 0;
    private double maxValue = 0;
    private double sum = 0;
    private double sumOfSquares = 0;

    @Override
    public void add(final byte[] bytes, final int offset, final int length, final long count) {
      decimal.setValue(bytes, offset, length);
      final double value = decimal.toBigDecimal().doubleValue();
      // The first add seeds min and max with its own value, because otherwise the zero defaults
      // could win the comparisons.
      if (totalCount == 0) {
        minValue = value;
        maxValue = value;
      } else {
        minValue = Math.min(minValue, value);
        maxValue = Math.max(maxValue, value);
      }
      totalCount += count;
      sum += (value * count);
      sumOfSquares += (value * value * count);
    }

    @Override
    public FacetStatistics get() {
      // If nothing was added, every field is still 0.
      final FacetStatistics s = new FacetStatistics();
      s.setCount(this.totalCount);
      s.setMin(this.minValue);
      s.setMax(this.maxValue);
      s.setSum(this.sum);
      s.setSumOfSquares(this.sumOfSquares);
      return s;
    }
  }
}
