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
 * done by forcing all terms into a fixed-length array of primitive floats for quicker access and
 * no GC unless they are consumed.
 */
public final class FloatTerms extends FacetTerms {

   private static final FloatTermComparator CMP = new FloatTermComparator();

   private final float[] terms;
   private int maxTerm = -1;

   public FloatTerms(Resources malloc, int count) {
      // Capacity is fixed here; add() writes past it with ArrayIndexOutOfBoundsException.
      terms = malloc.newFloatArray(count);
   }

   /**
    * The copy shares the backing array with base, so later adds on either are visible to both.
    */
   private FloatTerms(FloatTerms base) {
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
      this.floatTerm = terms[termId];
   }

   @Override
   public int compareTo(FacetTerms o) {
      // Float.compare orders NaN above every value and puts -0.0 before 0.0, unlike the <
      // operator.
      return Float.compare(floatTerm, o.floatTerm);
   }

   @Override
   public Float decode(BytesRef term) {
      return NumberUtils.decodeFloat(term);
   }

   @Override
   public FloatTerms terms(FacetRequest request) {
      return new FloatTerms(this);
   }

   @Override
   public void add(BytesRef term) {
      // Slots fill in call order, so add must receive terms already sorted for the binary searches
      // to hold.
      maxTerm++;
      terms[maxTerm] = NumberUtils.decodeFloat(term);
   }

   @Override
   public Float get(int index) {
      return terms[index];
   }

   @Override
   protected void addStatistics(int index, long count) {
      this.addDoubleStatistics(terms[index], count);
   }

   @Override
   protected void addStatistics(BytesRef term, long count) {
      this.addDoubleStatistics(NumberUtils.decodeFloat(term), count);
   }

   @Override
   public FacetStatistics getStatistics() {
      return getDoubleStatistics();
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
      return new TermFacetBucket(Float.valueOf(NumberUtils.decodeFloat(term)), freq);
   }
   @Override
   public final TermFacetBucket getBucket(int slot, long freq) {
      return new TermFacetBucket(Float.valueOf(terms[slot]), freq);
   }

   private static float parseValue(Object value, float defaultValue) {
      if(value instanceof Number) return ((Number)value).floatValue();
      // Dates become epoch milliseconds; as a float these keep only about 7 significant digits.
      if(value instanceof Date) return ((Date)value).getTime();
      // A missing bound means open-ended, defaulting to the matching infinity.
      if(value == null) return defaultValue;
      throw new IllegalArgumentException("Illegal Range Value: " + value);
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
      return NumberUtils.encodeFloat(parseValue(facet.getMinValue(), Float.NEGATIVE_INFINITY));
   }

   @Override
   public BytesRef getEndTerm(FacetRange facet) {
      return NumberUtils.encodeFloat(parseValue(facet.getMaxValue(), Float.POSITIVE_INFINITY));
   }

   /**
    * Gets the first slot of terms to iterate over for the given range.
    * @param range The ranged facet
    */
   @Override
   public int seekStart(FacetRange range) {
      // Searches slots 0 through maxTerm, the filled part only; unused capacity is ignored.
      return ObjectUtils.binarySearch(terms, parseValue(range.getMinValue(), Float.NEGATIVE_INFINITY), 0, maxTerm, 0);
   }

   /**
    * Gets the maximum slot of terms to iterate over in order to avoid unnecessary clicks through
    * the terms.
    * @param range The ranged facet with an end point
    * @param start The start slot
    */
   @Override
   public int seekEnd(FacetRange range, int start) {
      // Capped at maxTerm + 1 so the returned end, used as exclusive, never passes the last filled
      // slot.
      return Math.min(maxTerm + 1, ObjectUtils.binarySearch(terms, parseValue(range.getMaxValue(), Float.POSITIVE_INFINITY), start, maxTerm, 0));
   }

   @Override
   public TermComparator getComparator() {
      return CMP;
   }

   private static final class FloatTermComparator implements TermComparator<FloatTerms> {
      @Override
      public int compare(FloatTerms left, int leftAt, FloatTerms right, int rightAt) {
         return Float.compare(left.terms[leftAt], right.terms[rightAt]);
      }
   }
}
