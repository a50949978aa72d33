/*
 * Keeps a running integer mean of long values without storing their sum: the exact sum always
 * equals mean*count+mod. add(long) updates the pair one value at a time, save writes count, mean
 * and mod, and add(DataInput) merges such a saved state through BigInteger.
 */
package com.bradato.lucene.util;

import java.io.IOException;
import java.math.BigInteger;

import org.apache.lucene.store.DataInput;
import org.apache.lucene.store.DataOutput;

public final class LongIntegerStatistics extends IntegerStatistics {
    private long count = 0;
    private long mean = 0;
    /**
     * Remainder left over so that mean*count+mod is the exact sum of all values added.
     */
    private long mod = 0;
    
    
    public void clear() {
        count = 0;
        mean = 0;
        mod = 0;
    }
    
    public long count() {
        return count;
    }
    
    public long mean() {
        // MOD is between -count & +count
        if(mean < 0 && mod > 0) return mean+1;
        if(mean > 0 && mod < 0) return mean-1;
        return mean;
    }
    
    /**
     * Divides value and mean by count separately and carries the remainders in mod, so the sum is
     * never formed in a long; e.g. adding 5 then 2 gives mean 5, mod 0, then mean 4, mod -1.
     */
    public void add(long value) {
        count++;

        // Compute the term: (x-µ)/count
        // May be negative or positive!
        long d1 = value / count;
        long m1 = value - (d1 * count);
        
        long m2 = mean / count;
        long m3 = mean - (m2 * count);
        
        long m4 = (m1-m3)+mod;
        long d2 = m4 / count;
        
        mean += d1 - m2 + d2;
        mod = m4 - (d2 * count);
    }
    
    public void save(DataOutput output) throws IOException {
        output.writeVLong(count);
        output.writeLong(mean);
        output.writeLong(mod);
    }
    
    public void add(DataInput input) throws IOException {
        // An empty state simply adopts the saved one.
        if(count == 0) {
            count = input.readVLong();
            
            mean = input.readLong();
            mod = input.readLong();
        }else {
            long ca = input.readVLong();
            long xa = input.readLong();
            long ra = input.readLong();
            
            // Both sums are rebuilt in BigInteger since mean*count can exceed a long.
            BigInteger sa = BigInteger.valueOf(xa).multiply(BigInteger.valueOf(ca)).add(BigInteger.valueOf(ra));
            BigInteger sb = BigInteger.valueOf(mean).multiply(BigInteger.valueOf(count)).add(BigInteger.valueOf(mod));
            
            BigInteger bigCount = BigInteger.valueOf(ca+count);
            BigInteger bigSum = sa.add(sb);
            BigInteger bigMean = bigSum.divide(bigCount);
            
            // BigInteger division truncates toward zero, so mod takes the sign of the combined
            // sum.
            mean = bigSum.divide(bigCount).longValue();
            mod = bigSum.subtract( bigMean.multiply(bigCount) ).longValue();
            
            count = ca+count;
        }
    }
    
    public String toString() {
        return "{ count="+count+", mean="+mean+", mod="+mod+" }";
    }
}
