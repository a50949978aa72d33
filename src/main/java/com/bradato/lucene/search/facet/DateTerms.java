/*
 * Holds date facet terms as epoch-millisecond longs in a preallocated array that add fills by
 * index, starting at 0. Per-request copies from terms share that array and take the current term
 * count. Range facets map a range's min and max either to array positions, through a binary
 * search, or to encoded boundary terms. Statistics go to the base class's long statistics, and
 * ordering compares the raw longs.
 */
package com.bradato.lucene.search.facet;

import com.bradato.lucene.NumberUtils;
import com.bradato.lucene.util.resources.Resources;
import com.bradato.sdk.search.facet.FacetRange;
import com.bradato.sdk.search.facet.FacetRequest;
import com.bradato.sdk.search.facet.FacetStatistics;
import com.bradato.sdk.search.facet.RangeFacetBucket;
import com.bradato.sdk.search.facet.TermFacetBucket;
import com.bradato.sdk.util.TimeResolution;
import com.bradato.util.ObjectUtils;

import java.util.Date;

import org.apache.lucene.util.BytesRef;

/** Terms for dates */
public final class DateTerms extends FacetTerms {

  /**
   * The comparator keeps no state, so one shared instance serves every caller.
   */
  private static final DateTermComparator CMP = new DateTermComparator();

  private final long[] terms;
  /**
   * Index of the last added term, and -1 while empty, so maxTerm + 1 is the number of terms.
   */
  private int maxTerm = -1;
  private final long dateResolution;

  public DateTerms(final Resources malloc, final TimeResolution resolution, final int count) {
    this.terms = malloc.newLongArray(count);
    // Length of one resolution unit in milliseconds.
    this.dateResolution = resolution.toMillis(1L);
  }

  private DateTerms(final DateTerms base) {
    this.terms = base.terms;
    this.maxTerm = base.maxTerm;
    this.dateResolution = base.dateResolution;
  }

  @Override
  public long dateResolution() {
    return dateResolution;
  }

  @Override
  public int capacity() {
    return terms.length;
  }

  @Override
  public int maxTerm() {
    return this.maxTerm;
  }

  @Override
  public void seek(final int termId) {
    // Loads the term into the inherited longTerm field that compareTo reads.
    this.longTerm = terms[termId];
  }

  @Override
  public int compareTo(final FacetTerms o) {
    final long a = this.longTerm;
    final long b = o.longTerm;
    // Returns -1, 0 or 1, the same result as Long.compare on the two loaded terms.
    return (a < b) ? -1 : ((a == b) ? 0 : 1);
  }

  @Override
  public Date decode(final BytesRef value) {
    return new Date(NumberUtils.decodeLong(value));
  }

  /**
   * The copy shares the terms array but snapshots maxTerm, so terms added to this instance later
   * fall outside the copy's range.
   */
  @Override
  public DateTerms terms(final FacetRequest request) {
    return new DateTerms(this);
  }

  @Override
  public void add(final BytesRef value) {
    // The increment comes first so the first term lands at index 0; adding more terms than the
    // capacity throws ArrayIndexOutOfBoundsException.
    this.maxTerm++;
    terms[maxTerm] = NumberUtils.decodeLong(value);
  }

  @Override
  public Date get(final int index) {
    return new Date(terms[index]);
  }

  @Override
  public long[] dateTerms() {
    return terms;
  }

  @Override
  public boolean supportsRange() {
    return true;
  }

  @Override
  protected void addStatistics(final int index, final long count) {
    addLongStatistics(terms[index], count);
  }

  @Override
  protected void addStatistics(final BytesRef value, final long count) {
    addLongStatistics(NumberUtils.decodeLong(value), count);
  }

  @Override
  public FacetStatistics getStatistics() {
    return getLongStatistics();
  }

  @Override
  public TermFacetBucket getBucket(final BytesRef term, final long count) {
    return new TermFacetBucket(decode(term), count);
  }

  @Override
  public TermFacetBucket getBucket(final int index, final long count) {
    return new TermFacetBucket(get(index), count);
  }

  @Override
  public RangeFacetBucket getBucket(final FacetRange range, final long count) {
    return new RangeFacetBucket(range, count);
  }

  /**
   * Numbers and Dates become longs, null takes the caller's default, and any other type is
   * rejected.
   */
  private static long parseValue(final Object value, final long defaultValue) {
    if (value instanceof Number) {
      return ((Number) value).longValue();
    }
    if (value instanceof Date) {
      return ((Date) value).getTime();
    }
    if (value == null) {
      return defaultValue;
    }
    throw new IllegalArgumentException("Illegal Range Value: " + value);
  }

  private int binarySearch(final Object value, final int startIndex, final int endIndex) {
    final long term = parseValue(value, 0);
    return ObjectUtils.binarySearch(terms, term, startIndex, endIndex, 0);
  }

  private BytesRef encode(final Object value, final long defaultValue) {
    return NumberUtils.encodeLong(parseValue(value, defaultValue));
  }

  @Override
  public BytesRef getStartTerm(final FacetRange range) {
    // A missing minimum encodes Long.MIN_VALUE, leaving the start of the range open; getEndTerm
    // does the same with Long.MAX_VALUE for a missing maximum.
    return encode(range.getMinValue(), Long.MIN_VALUE);
  }

  @Override
  public BytesRef getEndTerm(final FacetRange range) {
    return encode(range.getMaxValue(), Long.MAX_VALUE);
  }

  @Override
  public int seekStart(final FacetRange range) {
    final Object value = range.getMinValue();
    // With no minimum the range starts at index 0; otherwise the position comes from a search over
    // indexes 0 to maxTerm.
    return value == null ? 0 : binarySearch(value, 0, maxTerm);
  }

  @Override
  public int seekEnd(final FacetRange range, final int start) {
    final Object value = range.getMaxValue();
    // With no maximum the end is one past the last term, and the min keeps a searched end no
    // larger than that: with maxTerm 4 the end is at most 5.
    return value == null ? (maxTerm + 1) : Math.min(maxTerm + 1, binarySearch(value, start, maxTerm));
  }

  @Override
  public TermComparator getComparator() {
    return CMP;
  }

  private static final class DateTermComparator implements TermComparator<DateTerms> {

    @Override
    public int compare(final DateTerms a, final int at, final DateTerms b, final int bt) {
      // Equal values compare as 0; otherwise the smaller value orders first.
      return Long.compare(a.terms[at], b.terms[bt]);
    }

  }

}
