/*
 * Holds one segment's long facet terms in a slot array that add fills in call order, with maxTerm
 * marking the last filled slot. seek copies one slot into the inherited longTerm so compareTo can
 * compare two seeked instances, while the comparator reads slots directly without seeking. The
 * range methods turn FacetRange bounds into encoded start and end terms or into slot bounds found
 * by binary search, and statistics accumulate in the inherited long fields.
 */
package com.bradato.lucene.search.facet;

import com.bradato.lucene.NumberUtils;
import com.bradato.lucene.util.resources.Resources;
import com.bradato.sdk.search.facet.FacetRange;
import com.bradato.sdk.search.facet.FacetRequest;
import com.bradato.sdk.search.facet.FacetStatistics;
import com.bradato.sdk.search.facet.RangeFacetBucket;
import com.bradato.sdk.search.facet.TermFacetBucket;
import com.bradato.util.ObjectUtils;

import java.util.Date;

import org.apache.lucene.util.BytesRef;

/**
 * Performs the facetting on terms that start off as numbers.  This is
 * done by forcing all terms into a fixed-length array of primitive longs for quicker access and
 * no GC unless they are consumed.
 */
public final class LongTerms extends FacetTerms {

   private static final LongTermComparator CMP = new LongTermComparator();

   private final long[] terms;
   /**
    * Index of the last filled slot, -1 while empty; add increments it before writing, so the first
    * term lands in slot 0.
    */
   private int maxTerm = -1;

   public LongTerms(Resources malloc, int count) {
      terms = malloc.newLongArray(count);
   }

   /**
    * The copy shares the base's array but keeps its own maxTerm, so terms added through one
    * instance after copying do not show in the other's maxTerm.
    */
   private LongTerms(LongTerms base) {
      this.terms = base.terms;
      this.maxTerm = base.maxTerm;
   }

   @Override
   public int capacity() {
      return terms.length;
   }

   @Override
   public int maxTerm() {
      return maxTerm;
   }

   @Override
   public void seek(int termId) {
      this.longTerm = terms[termId];
   }

   @Override
   public int compareTo(FacetTerms o) {
      // Reads the other instance's longTerm field directly, so both sides must have been seeked
      // first; comparing instead of subtracting avoids overflow, e.g. Long.MIN_VALUE minus 1.
      long own = longTerm;
      long other = o.longTerm;
      return own < other ? -1 : (own == other ? 0 : 1);
   }

   @Override
   public Long decode(BytesRef term) {
      return NumberUtils.decodeLong(term);
   }

   @Override
   public LongTerms terms(FacetRequest request) {
      return new LongTerms(this);
   }

   @Override
   public void add(BytesRef term) {
      // There is no capacity check: adding past terms.length throws
      // ArrayIndexOutOfBoundsException.
      maxTerm++;
      terms[maxTerm] = NumberUtils.decodeLong(term);
   }

   @Override
   public Long get(int index) {
      return terms[index];
   }

   @Override
   protected void addStatistics(int index, long count) {
      // Weights the slot's value by count, e.g. value 3 with count 2 adds 6 to sum and 18 to
      // sumOfSquares.
      this.addLongStatistics(terms[index], count);
   }

   @Override
   protected void addStatistics(BytesRef term, long count) {
      this.addLongStatistics(NumberUtils.decodeLong(term), count);
   }

   @Override
   public FacetStatistics getStatistics() {
      return getLongStatistics();
   }

   ////////////////////
   // Range Facets   //
   ////////////////////
   @Override
   public boolean supportsRange() {
      return true;
   }

   @Override
   public final TermFacetBucket getBucket(BytesRef term, long freq) {
      return new TermFacetBucket(Long.valueOf(NumberUtils.decodeLong(term)), freq);
   }
   
   @Override
   public final TermFacetBucket getBucket(int slot, long freq) {
      return new TermFacetBucket(Long.valueOf(terms[slot]), freq);
   }
   
   /**
    * Creates a new {@link RangeFacetBucket} based on the current values.
    * 
    * @param facet The {@link FacetRange} defining the range.
    * @param freq The frequency for the bucket.
    * @return The {@link RangeFacetBucket} for this range.
    */
   @Override
   public RangeFacetBucket getBucket(FacetRange facet, long freq) {
      return new RangeFacetBucket(facet, freq);
   }
   
   private static long parseValue(Object value, long defaultValue) {
      if(value instanceof Number) return ((Number)value).longValue();
      // Date bounds compare as epoch milliseconds, matching how dates stored as longs are ordered.
      if(value instanceof Date) return ((Date)value).getTime();
      // A null bound leaves that end open through the caller's default: Long.MIN_VALUE for the
      // start, Long.MAX_VALUE for the end.
      if(value == null) return defaultValue;
      throw new IllegalArgumentException("Illegal Range Value: " + value);
   }
   
   @Override
   public BytesRef getStartTerm(FacetRange facet) {
      return NumberUtils.encodeLong(parseValue(facet.getMinValue(), Long.MIN_VALUE));
   }
   
   @Override
   public BytesRef getEndTerm(FacetRange facet) {
      return NumberUtils.encodeLong(parseValue(facet.getMaxValue(), Long.MAX_VALUE));
   }
   
   /**
    * Gets the first slot of terms to iterate over for the given range.
    */
   @Override
   public int seekStart(FacetRange range) {
      // Searches only slots 0 through maxTerm, which relies on the terms having been added in
      // ascending order.
      return ObjectUtils.binarySearch(terms, parseValue(range.getMinValue(), Long.MIN_VALUE), 0, maxTerm, 0);
   }
   
   @Override
   public int seekEnd(FacetRange range, int start) {
      // Caps the result at one past the last filled slot, e.g. at 5 when maxTerm is 4, so
      // iteration never reaches unfilled slots.
      return Math.min(maxTerm + 1, ObjectUtils.binarySearch(terms, parseValue(range.getMaxValue(), Long.MAX_VALUE), start, maxTerm, 0));
   }

   @Override
   public TermComparator getComparator() {
      return CMP;
   }

   private static final class LongTermComparator implements TermComparator<LongTerms> {
      @Override
      public int compare(LongTerms left, int leftAt, LongTerms right, int rightAt) {
         // Compares raw slot values, so two LongTerms instances can be ordered without seeking
         // either one.
         return Long.compare(left.terms[leftAt], right.terms[rightAt]);
      }
   }
}
