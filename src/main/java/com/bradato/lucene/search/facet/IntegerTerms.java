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
 * done by forcing all terms into a fixed-length array of primitive ints for quicker access and
 * no GC unless they are consumed.
 */
public final class IntegerTerms extends FacetTerms {

   private static final IntegerTermComparator CMP = new IntegerTermComparator();

   private final int[] terms;
   private int maxTerm = -1;

   public IntegerTerms(Resources malloc, int count) {
      // Capacity is fixed at construction; adding more than count terms overflows the array.
      terms = malloc.newIntArray(count);
   }

   /**
    * Shares the terms array with base rather than copying it.
    */
   private IntegerTerms(IntegerTerms base) {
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
      this.intTerm = terms[termId];
   }

   @Override
   public int compareTo(FacetTerms o) {
      int own = intTerm;
      int other = o.intTerm;
      // Written out instead of subtraction, which could overflow for values far apart.
      return own < other ? -1 : (own == other ? 0 : 1);
   }

   @Override
   public Integer decode(BytesRef term) {
      return NumberUtils.decodeInt(term);
   }

   @Override
   public IntegerTerms terms(FacetRequest request) {
      return new IntegerTerms(this);
   }

   @Override
   public void add(BytesRef term) {
      // Terms must be added in ascending order for seekStart and seekEnd to search correctly.
      maxTerm++;
      terms[maxTerm] = NumberUtils.decodeInt(term);
   }

   @Override
   public Integer get(int index) {
      return terms[index];
   }

   @Override
   protected void addStatistics(int index, long count) {
      this.addLongStatistics(terms[index], count);
   }

   @Override
   protected void addStatistics(BytesRef term, long count) {
      this.addLongStatistics(NumberUtils.decodeInt(term), count);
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
      return new TermFacetBucket(Integer.valueOf(NumberUtils.decodeInt(term)), freq);
   }
   
   private static int parseValue(Object value, int defaultValue) {
      if(value instanceof Number) return ((Number)value).intValue();
      // Epoch milliseconds outside the int range are clamped to the nearest int bound, so their
      // order relative to int terms is kept.
      if(value instanceof Date) return (int)Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, ((Date)value).getTime()));
      if(value == null) return defaultValue;
      throw new IllegalArgumentException("Illegal Range Value: " + value);
   }

   @Override
   public final TermFacetBucket getBucket(int slot, long freq) {
      return new TermFacetBucket(Integer.valueOf(terms[slot]), freq);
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
   
   @Override
   public BytesRef getStartTerm(FacetRange facet) {
      return NumberUtils.encodeInt(parseValue(facet.getMinValue(), Integer.MIN_VALUE));
   }
   
   @Override
   public BytesRef getEndTerm(FacetRange facet) {
      return NumberUtils.encodeInt(parseValue(facet.getMaxValue(), Integer.MAX_VALUE));
   }
   
   /**
    * Gets the first slot of terms to iterate over for the given range.
    */
   @Override
   public int seekStart(FacetRange range) {
      // An absent minimum defaults to Integer.MIN_VALUE, starting the range at the first slot.
      return ObjectUtils.binarySearch(terms, parseValue(range.getMinValue(), Integer.MIN_VALUE), 0, maxTerm, 0);
   }
   
   @Override
   public int seekEnd(FacetRange range, int start) {
      // Capped at maxTerm + 1 so the end never points beyond the filled slots.
      return Math.min(maxTerm + 1, ObjectUtils.binarySearch(terms, parseValue(range.getMaxValue(), Integer.MAX_VALUE), start, maxTerm, 0));
   }

   @Override
   public TermComparator getComparator() {
      return CMP;
   }

   private static final class IntegerTermComparator implements TermComparator<IntegerTerms> {
      @Override
      public int compare(IntegerTerms left, int leftAt, IntegerTerms right, int rightAt) {
         return Integer.compare(left.terms[leftAt], right.terms[rightAt]);
      }
   }
}
