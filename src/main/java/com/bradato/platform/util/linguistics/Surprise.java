package com.bradato.platform.util.linguistics;

/**
 * Class implementing a surprise factors, which can be used as significance tests.
 */
public abstract class Surprise {
    /**
     * Return a surprise factor based on a likelihood ratio, comparing the samples k1/n1 and k2/n2 each described
     * by its own proportion against both described by the pooled proportion (k1+k2)/(n1+n2).
     * 
     * A sample whose proportion is 0 or 1 is left out of the first part of the comparison; if both are and the pooled
     * proportion is also 0 or 1, 0 is returned.
     * 
     * @param k1 The number of successes in the first sample, e.g. the number of heads in the first sample of coin tosses
     * @param n1 The number of trials in the first sample, e.g. the number of coin tosses in the first sample
     * @param k2 The number of successes in the second sample, e.g. the number of heads in the second sample of coin tosses
     * @param n2 The number of trials in the second sample, e.g. the number of coin tosses in the second sample
     * 
     * @return -2 * ( logL(separate proportions) - logL(pooled proportion) )
     */
    public static double binomialSurpriseFactor (double k1, double n1, double k2, double n2) {
        // These checks run only with assertions enabled (-ea); otherwise bad counts go straight
        // into the logarithms.
        assert 0 <= k1;
        assert k1 <= n1;
        assert 0 <= k2;
        assert k2 <= n2;
     
        // n1 or n2 equal to 0 gives NaN here.
        double p1 = k1 / n1;
        double p2 = k2 / n2;
        double p = (k1 + k2) / (n1 + n2);
    
        // A proportion of 0 or 1 would put log(0) into logL, so such a sample's own-proportion
        // term is left out. If the pooled p is also 0 or 1, the logL(p, ...) terms give NaN.
        if (k1 != 0 && k1 != n1) {
            if (k2 != 0 && k2 != n2) {
                return -2 * (logL(p1, k1, n1) + logL(p2, k2, n2) - logL(p, k1, n1) - logL(p, k2, n2));
            }
            return -2 * (logL (p1, k1, n1) - logL(p, k1, n1) - logL(p, k2, n2));
        }
        
        if (k2 != 0 && k2 != n2) {
            return -2 * (logL(p2, k2, n2) - logL(p, k1, n1) - logL(p, k2, n2));
        }
        if (p != 0 && p != 1) {
            return -2 * (- logL(p, k1, n1) - logL(p, k2, n2));
        }
           
        return 0;
    }
    
    private static double logL (double p, double k, double n) {
        // 0 * log(0) evaluates to NaN rather than 0, so callers must avoid p of exactly 0 or 1.
        return ( k * Math.log(p) ) + ( ( n - k ) * Math.log( 1 - p ) );
    }
    
    /**
     * Return a surprise factor like binomialSurpriseFactor, but in this case there may 
     * be any number of categories, not just 2.
     * 
     * @param k1s The vector of counts of the first sample,  one entry per category
     * @param k2s The vector of counts of the second sample,  one entry per category
     * @return -2 * ( logL(separate proportions) - logL(pooled proportions) )
     */
    public static double multinomialSurpriseFactor (double[] k1s, double[] k2s) {
        assert k1s.length > 0;
        assert k1s.length == k2s.length;
        int n = k1s.length;
        double sumK1s = 0;
        double sumK2s = 0;
        for (int i = 0; i < n; i++) {
            assert 0 <= k1s[i];
            assert 0 <= k2s[i];
            sumK1s += k1s[i];
            sumK2s += k2s[i];
        }
        double sumKs = sumK1s + sumK2s;
        double sumLogLs = 0;
        for (int i = 0; i < n; i++) {
            // Zero counts are skipped, which treats 0 * log(0) as 0.
            if (k1s[i] > 0) {
                sumLogLs = sumLogLs + ( k1s[i] * Math.log( k1s[i] / sumK1s ) );
            }
            if (k2s[i] > 0) {
                sumLogLs = sumLogLs + ( k2s[i] * Math.log( k2s[i] / sumK2s ) );
            }
            if (k1s[i] + k2s[i] > 0) {
                sumLogLs = sumLogLs - ( ( k1s[i] + k2s[i] ) * Math.log( ( k1s[i] + k2s[i] ) / sumKs ) );
            }
        }
        return -2 * sumLogLs;
    }

    /**
     * Gives the Log Likelihood Ratio for the candidate documents given and the total number of documents.  
     * 
     * This is a 2 x 2 log likelihood ratio over the table
     * ( docCount, docTotal-docCount ; modelCount, modelTotal-modelCount ), computed from entropies:
     * 
     * <pre>
     * G^2 = 2 * N * ( h(rows) + h(columns) - h(cells) )
     * </pre>
     * @param docCount the number of documents for the relevant concept.  k1.
     * @param docTotal the total number of documents.  n1.
     * @param modelCount the number of documents in the model for this concept.  k2.
     * @param modelTotal the total number of documents in the whole model set of documents.  n2.
     * @return G^2 = 2 * N * ( h(rows) + h(columns) - h(cells) )
     */
    public static double llr(double docCount, double docTotal, double modelCount, double modelTotal) {
    double k11 = docCount;
    double k12 = docTotal - docCount;
    double k21 = modelCount;
    double k22 = modelTotal - modelCount;
    return llrImpl(k11,k12,k21,k22);
    }
    
    private static double llrImpl(double k11, double k12, double k21, double k22) {
        double N = k11 + k12 + k21 + k22;
        // This is the entropy form of G². For example, the table (10, 0 ; 0, 10) gives 2 * 20 *
        // log 2, about 27.7, and a table with equal rows gives 0.
        return 2 * N * ( h( N, k11+k12, k21+k22 ) + h( N, k11+k21, k12+k22 ) - h( N, k11, k12, k21, k22 ) );
    }
     
    private static double h( double N, double ... ks ) {  
        double retVal = 0;
        for ( double k : ks ) {
            // Zero cells are skipped, which treats 0 * log 0 as 0. Unlike the methods above, empty
            // cells are handled safely here.
            if ( k > 0 ) { 
                retVal -= k * Math.log( k ); 
            }
        }
        // Yields log N - Σ(k log k)/N, the entropy of the counts in nats. N must be nonzero; an
        // all-zero table gives NaN.
        retVal /= N;
        retVal += Math.log( N );
        return retVal;
    }

}
