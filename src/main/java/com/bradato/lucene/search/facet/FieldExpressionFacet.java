package com.bradato.lucene.search.facet;

import com.bradato.lucene.document.FieldArgument;
import com.bradato.lucene.store.TempDirectory;
import com.bradato.lucene.table.DistinctValues;
import com.bradato.lucene.util.resources.DummyResources;
import com.bradato.lucene.util.resources.Resources;
import com.bradato.sdk.search.facet.FacetStatistics;
import com.bradato.sdk.search.fields.FieldExpression;

import java.io.Closeable;
import java.io.IOException;
import java.util.Arrays;

import org.apache.lucene.store.IndexInput;
import org.apache.lucene.store.IndexOutput;
import org.apache.lucene.util.ArrayUtil;

/**
 * Responsible for building up the state needed to perform facetting on a field expression.  It
 * encapsulates values and keeps frequency counts so that interested parties can come in and 
 * inspect the results.
 */
public class FieldExpressionFacet extends DistinctValues implements FacetTermsSource, Closeable {

   /**
    * setParent(this, 0) in the constructor ties this argument to this facet; slot 0 is the only
    * one used.
    */
   private final FieldArgument arg;
   private final FieldExpression field;

   // Capture some extra stats since we are seeing it all
   private double sum = 0.0;
   /**
    * Separate from FacetTerms statistics: these are gathered once per raw value as it is added,
    * not per distinct term.
    */
   private double sumOfSquares = 0.0;
   private double minDouble = Double.POSITIVE_INFINITY;
   private double maxDouble = Double.NEGATIVE_INFINITY;
   private long minLong = Long.MAX_VALUE;
   private long maxLong = Long.MIN_VALUE;

   // Keep the counts
   private int[] counts = new int[1024];

   /**
    * Creates an un-opened {@link DistinctValues} for a particular field expression.
    *
    * @param field The target field.
    * @param arg The argument based on the field.
    * @param malloc Where this will allocate memory.
    * @param temp Where this will store temps.
    * @param maxMemUsage The maximum memory usage before it will have to move to disk.
    */
   public FieldExpressionFacet(FieldExpression field, FieldArgument arg, Resources malloc, TempDirectory temp, long maxMemUsage) {
      super(malloc, temp, maxMemUsage);
      this.field = field;
      this.arg = arg;
      // Done last so the argument sees fields already set when it calls back into this object.
      this.arg.setParent(this, 0);
   }

   //////////////////////
   // Creating the API //
   //////////////////////
   private FacetTerms getTerms(Resources resources) {
      // The concrete terms are built with zero capacity; BytesRefTerms wraps them and holds the
      // allocSize slots.
      switch(arg.getType()) {
         case STRING:
            return new StringTerms(resources, 0);
         case INTEGER:
            return new IntegerTerms(resources, 0);
         case LONG:
            return new LongTerms(resources, 0);
         case FLOAT:
            return new FloatTerms(resources, 0);
         case DOUBLE:
            return new DoubleTerms(resources, 0);
         case DATE:
            return new DateTerms(resources, arg.getDateResolution(), 0);
         case POINT:
            return new PointTerms(resources, 0);
         case BOOLEAN:
            return new BooleanTerms(resources, 0);
         default:
            throw new UnsupportedOperationException("Facet not supported for type: " + arg.getType());
      }
   }
   /**
    * Turns this into a {@link FacetTerms} object.
    * @param allocSize The size to allocate
    * @return The concrete facet terms.
    */
   @Override
   public FacetTerms getTerms(int allocSize) {
      // DummyResources is used so these per-request terms are not charged against this facet's
      // memory budget.
      return new BytesRefTerms(getTerms(DummyResources.get()), allocSize);
   }

   ////////////////
   // Statistics //
   ////////////////
   private FacetStatistics getStatistics() {
      // Integer and float fields share the long and double paths; other types report no
      // statistics.
      switch(arg.getType()) {
         case INTEGER:
            return getLongStatistics();
         case LONG:
            return getLongStatistics();
         case FLOAT:
            return getDoubleStatistics();
         case DOUBLE:
            return getDoubleStatistics();
         default:
            return null;
      }
   }

   private FacetStatistics getDoubleStatistics() {
      FacetStatistics stats = new FacetStatistics();
      stats.setCount(totalCount);
      stats.setSum(sum);
      stats.setSumOfSquares(sumOfSquares);
      stats.setMin(minDouble);
      stats.setMax(maxDouble);
      return stats;
   }

   private FacetStatistics getLongStatistics() {
      FacetStatistics stats = new FacetStatistics();
      stats.setCount(totalCount);
      stats.setSum(sum);
      stats.setSumOfSquares(sumOfSquares);
      stats.setMin(minLong);
      stats.setMax(maxLong);
      return stats;
   }

   /////////////////////
   // Collecting Data //
   /////////////////////

   /**
    * Moves the distinct terms and their counts into the given response, along with the statistics.
    * @param response The response to collect the facet data into
    */
   public void collect(FacetBuilder response) throws IOException {
      // Capture the stats
      response.setTotalCount(totalCount);
      // Totals go in before any buckets are sent, so the response has them even when no terms
      // follow.
      response.setStatistics(getStatistics());
      // Now build the facets
      BucketSink sink = response.getSink(this, Integer.MAX_VALUE);
      // Every distinct term goes to segment 0 of the sink, matching the single argument slot set
      // in the constructor.
      TermIterator t = terms();
      while (t.next()) {
         sink.add(0, t.term, t.freq);
      }
      sink.getBuckets(response);
   }

   ////////////////////////////////
   // Facet Data Abstract Impl's //
   ////////////////////////////////

   /**
    * Increments the slot for a particular ID.
    * @param termId The term to increment
    */
   @Override
   protected void increment(int termId) {
      // Growth only triggers when termId equals the length, so term IDs must arrive densely, each
      // at most one past the largest seen.
      if (counts.length == termId) {
         // oversize rounds up for 4-byte ints, leaving spare room so growth is not needed on every
         // new term.
         counts = Arrays.copyOf(counts, ArrayUtil.oversize(termId + 1, 4));
      }
      counts[termId]++;
   }

   /**
    * Gets the count in the specified term slot.
    * @param termId The term ID to use
    * @return The mapped count
    */
   @Override
   protected int getCount(int termId) {
      return counts[termId];
   }

   /**
    * Resets all the counts.
    */
   @Override
   protected void clearCounts() {
      // Keeps the current array size; only values are zeroed.
      Arrays.fill(counts, 0);
   }

   /////////////////////////////
   // DistinctValues Abstract //
   /////////////////////////////
   @Override
   protected void writeCount(IndexOutput out, long freq) throws IOException {
      // Counts are stored as variable-length longs so small frequencies take few bytes; readCount
      // must mirror this.
      out.writeVLong(freq);
   }

   @Override
   protected long readCount(IndexInput in) throws IOException {
      return in.readVLong();
   }

   //////////////////////////
   // Must Capture Numbers //
   //////////////////////////
   @Override
   public void addInteger(int i, int value) throws IOException {
      // Statistics are captured before delegating, once per value seen rather than per distinct
      // value.
      addStatsLong(value);
      super.addInteger(i, value);
   }

   @Override
   public void addLong(int i, long value) throws IOException {
      addStatsLong(value);
      super.addLong(i, value);
   }

   @Override
   public void addFloat(int i, float value) throws IOException {
      // Float values widen to double so they share the double statistics path.
      addStatsDouble(value);
      super.addFloat(i, value);
   }

   @Override
   public void addDouble(int i, double value) throws IOException {
      addStatsDouble(value);
      super.addDouble(i, value);
   }

   private void addStatsLong(long value) {
      sum += value;
      sumOfSquares += (double) value * value;
      minLong = Math.min(minLong, value);
      maxLong = Math.max(maxLong, value);
   }

   private void addStatsDouble(double value) {
      sum += value;
      sumOfSquares += value * value;
      minDouble = Math.min(minDouble, value);
      maxDouble = Math.max(maxDouble, value);
   }
   
   /////////////////////////////
   // Closeable Abstract Impl //
   /////////////////////////////
   @Override
   public void close() {
      super.close();
      // Dropping the array means increment or getCount after close throws NullPointerException.
      counts = null;
   }
}
