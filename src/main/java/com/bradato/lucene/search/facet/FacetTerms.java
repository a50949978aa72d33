package com.bradato.lucene.search.facet;

import com.bradato.sdk.geo.Point;
import com.bradato.sdk.search.facet.FacetBucket;
import com.bradato.sdk.search.facet.FacetRange;
import com.bradato.sdk.search.facet.FacetRequest;
import com.bradato.sdk.search.facet.FacetStatistics;
import com.bradato.sdk.search.facet.RangeFacetBucket;

import org.apache.lucene.util.BytesRef;

/**
 * Common abstraction for a segment's facet terms.  Each term at least needs a way to "seek"
 * to the value in a particular slot and a way to turn that value into a consumable {@link FacetBucket}.
 * Additionally, terms can handle comparisons.
 */
public abstract class FacetTerms {
   /**
    * Marks that there are no more terms.
    */
   public static final int NO_MORE_TERMS = Integer.MAX_VALUE;

   /**
    * Scratch value for the term seek() last loaded; compareTo() reads the same field on the other
    * instance, so each subclass must seek and compare through one matching field.
    */
   protected Boolean booleanTerm = Boolean.FALSE;
   protected int intTerm = 0;
   protected long longTerm = 0L;
   protected double doubleTerm = 0d;
   protected float floatTerm = 0f;
   protected Point pointTerm = null;
   protected final BytesRef bytesTerm = new BytesRef();

   // Statistics
   protected long totalCount = 0;
   /**
    * Sums are kept as double so products like value * value * count do not overflow a long, at the
    * cost of precision for very large values.
    */
   protected double sum = 0;
   protected double sumOfSquares = 0;
   /**
    * Infinite starting points make the first value added become both min and max; with nothing
    * added they stay reversed, min above max.
    */
   protected double minDouble = Double.POSITIVE_INFINITY;
   protected double maxDouble = Double.NEGATIVE_INFINITY;
   /**
    * Same seeding for long values: with no statistics added, min is Long.MAX_VALUE and max is
    * Long.MIN_VALUE.
    */
   protected long minLong = Long.MAX_VALUE;
   protected long maxLong = Long.MIN_VALUE;

   /**
    * If there is filtering to be done on terms then it should be implemented here.
    * @param term The encoded term
    * @return The decision of if the term should be included in the results.
    */
   public boolean accept(BytesRef term) {
      return true;
   }

   /**
    * Gets the resolution to "clean" a date that was encoded as a date.
    *
    * @return The number of milliseconds granularity this term should round to.
    */
   public long dateResolution() {
      return 1;
   }

   /**
    * @return The maximum number of slots this can handle
    */
   public abstract int capacity();

   /**
    * @return The maximum term seen.  Only valid once collection is finished.
    */
   public abstract int maxTerm();

   /**
    * Seeks to the term stored in the given slot
    * @param termId The slot to seek to.
    */
   public abstract void seek(int termId);

   /**
    * Compares the seeked term of this {@link FacetTerms} to another.
    * @param o The other {@link FacetTerms} implementation to compare to.
    * @return As normal.
    */
   public abstract int compareTo(FacetTerms o);

   /**
    * Compares two encoded terms.  Defaults to using raw ordering of byte arrays.
    * @param t0 The first encoded term
    * @param t1 The second encoded term
    * @return The result.
    */
   public int compare(BytesRef t0, BytesRef t1) {
      return t0.compareTo(t1);
   }

   /**
    * Will add the decoded form of this term to the mapping between terms and slots.
    *
    * @param term The term
    */
   public abstract void add(BytesRef term);

   /**
    * Gives a specific term slot back to the user.
    *
    * @param slot The slot to read
    * @return The value that was stored in this slot.
    */
   public abstract Object get(int slot);

   /**
    * Assigns a term to a specific slot.  Not supported by default.
    * @param mapped The term.
    * @param slot The slot to assign it to.
    */
   public void setSlot(BytesRef mapped, int slot) {
      throw new UnsupportedOperationException();
   }

   /**
    * Called once collection is done, before the terms are consumed.  Does nothing by default.
    */
   public void finish() {}
   
   /**
    * @return The date values of the terms, or null if these are not date terms.
    */
   public long[] dateTerms() {
      return null;
   }
   
   /**
    * Create a user consumable object for the given value.
    * @param term The encoded term value
    * @return An object to store in the {@link FacetBucket}
    */
   public abstract Object decode(BytesRef term);
   
   
   
   /////////////////
   // Range Stuff //
   /////////////////
   
   /**
    * Returns true if this facet supports ranges.  False if it does not.
    */
   public boolean supportsRange() {
      return false;
   }

   /**
    * No-op hooks by default, so terms without statistics can still be fed counts; numeric
    * subclasses override them.
    */
   protected void addStatistics(int slot, long count) {}
   protected void addStatistics(BytesRef slot, long count) {}

   /**
    * Each value counts freq times: value 3 with count 4 adds 4 to totalCount, 12 to sum and 36 to
    * sumOfSquares.
    */
   protected void addLongStatistics(long value, long count) {
      totalCount += count;
      minLong = Math.min(value, minLong);
      maxLong = Math.max(value, maxLong);
      // Cast before multiplying so value * count is done in double and cannot wrap as a long
      // product would.
      sum += (double) value * count;
      sumOfSquares += (double) value * value * count;
   }
   protected void addDoubleStatistics(double value, long count) {
      totalCount += count;
      minDouble = Math.min(value, minDouble);
      maxDouble = Math.max(value, maxDouble);
      sum += value * count;
      sumOfSquares += value * value * count;
   }
   /**
    * Min and max reflect only the double fields; mixing long and double adds leaves one pair at
    * its seed values.
    */
   protected FacetStatistics getDoubleStatistics() {
      FacetStatistics stats = new FacetStatistics();
      stats.setCount(totalCount);
      stats.setMin(minDouble);
      stats.setMax(maxDouble);
      stats.setSum(sum);
      stats.setSumOfSquares(sumOfSquares);
      return stats;
   }

   /**
    * Sum and sumOfSquares stay double even for long terms, so results past 2^53 lose precision.
    */
   protected FacetStatistics getLongStatistics() {
      FacetStatistics stats = new FacetStatistics();
      stats.setCount(totalCount);
      stats.setMin(minLong);
      stats.setMax(maxLong);
      stats.setSum(sum);
      stats.setSumOfSquares(sumOfSquares);
      return stats;
   }

   /**
    * Gets the statistics (if any) for these terms.
    */
   public FacetStatistics getStatistics() {
      return null;
   }
   /**
    * Create a user consumable object for the given value/frequency.
    * @param term The encoded term value
    * @param freq The frequency to store.
    * @return An object to store in the {@link FacetBucket}
    */
   public abstract FacetBucket getBucket(BytesRef term, long freq);

   /**
    * Will use the value in the given slot to get a consumable form of this facet bucket.
    *
    * @param slot The slot to read
    * @param freq The frequency to store.
    * @return The facet bucket
    */
   public abstract FacetBucket getBucket(int slot, long freq);

   /**
    * Creates a new {@link RangeFacetBucket} based on the current values.
    * 
    * @param facet The {@link FacetRange} defining the range.
    * @param freq The frequency for the bucket.
    * @return The {@link RangeFacetBucket} for this range or throws an exception if it is unsupported.
    */
   public RangeFacetBucket getBucket(FacetRange facet, long freq) {
      // Only subclasses whose supportsRange() is true override the range methods; callers should
      // check it first.
      throw new UnsupportedOperationException("Range Facets Not Supported");
   }
   
   /**
    * Given the {@link FacetRange}, this applies the transformation necessary in order to
    * perform seeks.  E.g. if this is an integer field, then the values would be turned
    * into encoded integer's as {@link BytesRef} objects.
    * 
    * @param facet The range facet with minimum and maximum values.
    * @return The smallest value to seek to.
    */
   public BytesRef getStartTerm(FacetRange facet) {
      throw new UnsupportedOperationException("Range Facets Not Supported");
   }
   
   /**
    * Encodes the maximum value of the range as a term.
    * 
    * @param facet The range facet with minimum and maximum values.
    * @return The largest value to seek to.
    */
   public BytesRef getEndTerm(FacetRange facet) {
      throw new UnsupportedOperationException("Range Facets Not Supported");
   }
   
   /**
    * Gets the first slot of terms to iterate over for the given range.
    */
   public int seekStart(FacetRange range) {
      throw new UnsupportedOperationException("Range Facets Not Supported");
   }
   
   /**
    * Gets the maximum slot of terms to iterate over in order to avoid unnecessary clicks through
    * the terms.
    */
   public int seekEnd(FacetRange range, int start) {
      throw new UnsupportedOperationException("Range Facets Not Supported");
   }

   /**
    * Gets the {@link TermComparator} for these terms.
    */
   public abstract TermComparator getComparator();
   
   
   /**
    * Creates a copy of the {@link FacetTerms} with specific request information.
    */
   public abstract FacetTerms terms(FacetRequest request);
   
}
