package com.bradato.platform.util.facet;

import com.bradato.sdk.schema.SchemaField;
import com.bradato.sdk.search.facet.FacetRequest;
import com.bradato.util.InverseMapEntryComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.math3.stat.regression.SimpleRegression;

/**
 * Representation of a shallow facet to use to compare facets to one another. A shallow facet
 * is pretty much just a map of terms to counts of documents as well as other meta data about
 * the field's contents such as type, number of docs it hit on, etc.
 *
 * This can be scored for "discretization needs" and "interestingness"
 */
public abstract class ShallowFacet<T> extends HashMap<T, Integer> implements Comparable<ShallowFacet> {

    protected final String field;
    protected String source;
    protected int numSources;
    protected final int[] docs;
    protected final SchemaField schemaField;
    /**
     * Stays 0 until set, so by default any facet with values becomes a range request.
     */
    protected int maxDiscreteBuckets;

    /**
     * The score for this shallow facet.
     */
    private double score;
    protected int maxUniqueTerms = 10000;
    /**
     * Must be recomputed whenever maxUniqueTerms changes, as the setter does.
     */
    protected double uniqueTermsFactor = Math.log(maxUniqueTerms);

    /**
     * Create a shallow facet with no terms, no source and an unset number of sources.
     *
     * @param schemaField the field that this shallow facet represents.
     * @param fieldName the name of this shallow facet
     * @param docCount the number of documents represented
     */
    public ShallowFacet(SchemaField schemaField, final String fieldName, final int docCount) {
        this.field = fieldName;
        this.schemaField = schemaField;
        // One counter per document position; a doc index must fall in the range 0 to docCount - 1.
        docs = new int[docCount];
        for (int i = 0; i < docCount; i++) {
            docs[i] = 0;
        }

        source = null;
        // -1 marks the number of sources as unset; toString shows it only when positive.
        numSources = -1;
    }

    /**
     * @return the field that this shallow facet represents.
     */
    public SchemaField getSchemaField() {
        return schemaField;
    }

    /**
     * @return the field name of this shallow facet
     */
    public String getField() {
        return field;
    }

    /**
     * @return the name of the source that originally contributed this shallow facet
     */
    public String getSource() {
        return source;
    }

    /**
     * Set the name of the source that contributed this shallow facet.
     *
     * @param s the source for this shallow facet
     */
    public void setSource(final String s) {
        source = s;
    }

    /**
     * @return the number of data sources that have contributed to this shallow facet
     */
    public int getNumSources() {
        return numSources;
    }

    /**
     * Set the number of data sources that have contributed to this shallow facet
     *
     * @param n the number of data sources that have contributed to this shallow facet
     */
    public void setNumSources(final int n) {
        numSources = n;
    }

    public int getMaxDiscreteBuckets() {
        return maxDiscreteBuckets;
    }

    public void setMaxDiscreteBuckets(int buckets) {
        this.maxDiscreteBuckets = buckets;
    }

    public int getMaxUniqueTerms() {
        return maxUniqueTerms;
    }

    public void setMaxUniqueTerms(int maxUniqueTerms) {
        this.maxUniqueTerms = maxUniqueTerms;
        uniqueTermsFactor = Math.log(maxUniqueTerms);
    }

    /**
     * @return the FacetRequest that corresponds to this ShallowFacet.
     */
    public FacetRequest getFacetRequest() {
        return new FacetRequest(field);
    }

    /**
     * Add a facet term to this shallow facet.
     *
     * @param term the facet term's value
     * @param doc the doc position where this term was hit
     */
    public abstract void addTerm(String term, int doc);

    /**
     * Add a facet term as an object to this shallow facet.
     *
     * @param term the facet term's value
     * @param doc the doc position where this term was hit
     */
    protected void add(T term, final int doc) {
        Integer count = get(term);
        if (count == null) {
            put(term, 1);
        } else {
            put(term, count + 1);
        }
        // Counts every hit per document, so a document hit by two terms shows 2 here.
        docs[doc]++;
    }

    /**
     * Set this shallow facet's score.
     *
     * @param s the score
     */
    public void setScore(final double s) {
        score = s;
    }

    /**
     * @return this shallow facet's score.
     */
    public double getScore() {
        return score;
    }

    public int getUniqueTerms() {
        return size();
    }

    public int getTotalDocuments() {
        return docs.length;
    }

    public int getCoveredDocuments() {
        int co = 0;
        for (int doc : docs) {
            if (doc > 0) {
                co++;
            }
        }
        return co;
    }

    /**
     * Returns a score for uniqueness, between 0 and 1 inclusive.
     */
    public double scoreUniqueness() {
        double uniqueScore;
        int uniqueTerms = size();
        // One term or maxUniqueTerms or more give 0; for example with 10000 allowed, 100 terms
        // give (ln 10000 - ln 100) / ln 10000 = 0.5.
        if (uniqueTerms > 1 && uniqueTerms < maxUniqueTerms) {
            uniqueScore = (uniqueTermsFactor - Math.log(uniqueTerms)) / uniqueTermsFactor;
        } else {
            uniqueScore = 0;
        }

        return uniqueScore;
    }

    /**
     * Method for comparing this shallow facet with other shallow facets
     *
     * @param coverage the facet coverage percentage
     * @param maxVisibleTerms the maximum number of terms to display
     * @param coverageWeight percent weight for how much the score is influenced by coverage
     * @param longTailWeight percent weight for how much terms in the long tail influence the score
     * @param slopeWeight percent weight for how much a steep slope of terms influences the score
     * @param termCountsWeight percent weight for how much the number of unique terms influences the score
     * @return interestingness score. the higher the score, the more interesting.
     */
    public double score(final double coverage, int maxVisibleTerms, double coverageWeight,
            double longTailWeight, double slopeWeight, double termCountsWeight) {
        // With no visible terms, or weights summing to zero or less, the score falls back to raw
        // coverage.
        if (maxVisibleTerms <= 0) {
            return coverage;
        }
        if (coverageWeight + longTailWeight + slopeWeight + termCountsWeight <= 0) {
            return coverage;
        }

        List<Entry<T, Integer>> termCounts;

        // get the sum of the terms
        int sumCounts = 0;
        termCounts = new ArrayList<Entry<T, Integer>>(entrySet());
        // Sorts the terms from highest to lowest count, so the regression sees a non-increasing
        // curve.
        Collections.sort(termCounts, new InverseMapEntryComparator());
        for (Entry<T, Integer> entry : termCounts) {
            sumCounts += entry.getValue();
        }

        int numTermsSoFar = 0;
        int sumCountsSoFar = 0;
        int maxTermCount = -1;
        // Starts at the total so the first count always lowers it.
        int minTermCount = sumCounts;

        // look at only the maxVisibleTerms number of facet terms
        SimpleRegression simpleRegression = new SimpleRegression();

        for (Entry<T, Integer> entry : termCounts) {
            Integer count = entry.getValue();
            if (count > maxTermCount) {
                maxTermCount = count;
            }
            if (count < minTermCount) {
                minTermCount = count;
            }
            // Terms are placed at x = 0, 1, 2 ... by rank, so the slope is the count change per
            // rank.
            simpleRegression.addData(numTermsSoFar, count);
            numTermsSoFar += 1;
            sumCountsSoFar += count;
            if (numTermsSoFar >= maxVisibleTerms) {
                break;
            }
        }

        /*
         * The sumCountsSoFar / sumCounts gives us a percent of total number of mentions of all terms
         * up until the tail end cutoff. So, if the data is long tailed, this number is very small. If the
         * data is uniform or has less of a tail, the number is close to 1.
         */
        double longTailPenalty = sumCounts > 0 ? sumCountsSoFar / (double) sumCounts : 0;

        /*
         * Slope of the sorted term counts, relative to the largest count; a steeper negative slope
         * lowers the score.
         */
        double slopePenalty = 1;
        if (numTermsSoFar > 1) {
            // Normalized by the largest count, so counts 10, 6, 2 give slope -4, and the penalty 1
            // - 4/10 = 0.6.
            slopePenalty += (simpleRegression.getSlope() / maxTermCount);
        }

        double termCountsPenalty = scoreUniqueness();

        // A weighted mean; for example coverage 0.8 with weight 1 and the rest with weight 0
        // returns 0.8.
        double result = (coverageWeight * coverage + longTailWeight * longTailPenalty + slopeWeight * slopePenalty
                + termCountsWeight * termCountsPenalty)
                / (coverageWeight + longTailWeight + slopeWeight + termCountsWeight);
        return result;
    }

    @Override
    public int compareTo(ShallowFacet other) {
        // Arguments are swapped so higher scores sort first; equal scores fall back to field name
        // order.
        int scoreCompare = Double.compare(other.score, score);
        if (scoreCompare == 0) {
            return field.compareTo(other.field);
        } else {
            return scoreCompare;
        }
    }

    @Override
    public String toString() {
        if (source != null) {
            return String.format("[ShallowFacet %s/%s with %d terms]", source, field, this.size());
        } else if (numSources > 0) {
            return String.format("[ShallowFacet (%d) %s with %d terms]", numSources, field, this.size());
        } else {
            return String.format("[ShallowFacet %s with %d terms]", field, this.size());
        }
    }
}
