package com.bradato.lucene.search.spans;

import java.io.IOException;
import java.util.Arrays;

import org.apache.lucene.index.LeafReader;
import org.apache.lucene.index.NumericDocValues;
import org.apache.lucene.index.PostingsEnum;
import org.apache.lucene.index.TermContext;
import org.apache.lucene.search.Explanation;
import org.apache.lucene.search.similarities.DefaultSimilarity;

/**
 * This class filters a scoring model for use by the span package.  It makes
 * a few assumptions.  In the Lucene/Solr model, terms may exists in any number
 * of fields.  To accommodate this the span package requires that term queries be
 * bound to a specific field.  We therefore treat the field as a fields scoring
 * context.  In addition to this we require scorers that can efficiently compute
 * the idf and query weight during normalization, using the origin query's normalizer.
 *
 */
public abstract class SimScorer {

    /**
     * Shared instance for subclasses that delegate to Lucene's default similarity.
     */
    protected final static DefaultSimilarity DEF_SIM = new DefaultSimilarity();

    protected final String field;

    /**
     * Create a new scorer for a field.
     * @param field         The field that is searched.
     */
    public SimScorer(final String field) {
        super();
        this.field = field;
    }

    /**
     * This value should be the maximum number of documents in the index.
     *
     * Note that a good implementation for this would be:
     * &lt;code&gt;searcher.getTopReaderContext().reader().maxDoc()&lt;/code&gt;
     * @return The maximum document id.
     */
    public abstract long maxDoc();

    /**
     * Expected to return the number of documents for the supplied context.  The method
     * is not required to double check that the term spans the field of the
     * scorer.
     *
     * The span subsystem maintains many {@link TermContext} for building
     * and maintaining queries.  Because of this it is possible that a term context
     * build for one subquery of a parsed Lucene Query may be the same term/field as a
     * {@link SimScorer} for a subquery tree that matched the target field of a complex
     * span query.  The SimScorer cannot know which is correct, so it must be supplied
     * with its correct context.
     *
     * @param term          The term we require a doc freq for.
     * @param context       A term context that should have an equivalent field and
     *                      term to the fields term.
     * @return                  The document frequency.
     * @exception IOException   Thrown if the {@link TermContext} requires information
     *                      from the disk to calculate the doc freq and that information
     *                      was not available.
     */
    public abstract long docFreq(TermSpan term, TermContext context) throws IOException;

    /**
     * The flags used during postings traversal.  This must be a value usable
     * by {@link TermsEnum#postings(org.apache.lucene.index.PostingsEnum, int)}
     *
     * @return The postings traversal flags.  By default this returns {@link PostingsEnum#FREQS}.
     */
    public int postingsFlags() {
        // Positions are not requested by default; subclasses needing them must override.
        return PostingsEnum.FREQS;
    }

    /**
     * Merges idf explanations from a positions span's children.  By default
     * this implementation matches {@link #maxIdf(Explanation[], int)} but may be overriden.
     *
     * The returned explanations value should function as the merged idf.
     *
     * @param explains          Explanations with valid idf values.
     * @param count             The number of explains that should be considered.
     * @return                  A merged value.
     */
    public Explanation phraseIdf(final Explanation[] explains, final int count) {
        // Phrase children merge to the largest idf, so the rarest term sets the phrase weight.
        return maxIdf(explains, count);
    }

    /**
     * Merges idf explanations from an or span's children.  By default
     * this implementation matches {@link #minIdf(Explanation[], int)} but may be overriden.
     *
     * The returned explanations value should function as the merged idf.
     *
     * @param explains          Explanations with valid idf values.
     * @param count             The number of explains that should be considered.
     * @return                  A merged value.
     */
    public Explanation orIdf(final Explanation[] explains, final int count) {
        // Or children merge to the smallest idf, so the most common alternative sets the weight.
        return minIdf(explains, count);
    }

    /**
     * Merges the array of idf explanations into one explanation equivalent to the
     * smallest idf in the array.  Note that this only generates a new explanation
     * if the array has more than one valid element.
     *
     * The returned explanations value should function as the merged idf.
     *
     * @param explains          Explanations with valid idf values.
     * @param count             The number of explains that should be considered.
     * @return                  A merged value.
     */
    protected Explanation minIdf(final Explanation[] explains, final int count) {
        // No valid explanations gives null, which callers must handle.
        if (count == 0) {
            return null;
        }
        // A single explanation is returned unchanged, without a wrapping node.
        if (count == 1) {
            return explains[0];
        }
        float value = explains[0].getValue();
        for (int i = 1; i < count; i++) {
            value = Math.min(value, explains[i].getValue());
        }
        // Only the first count entries are kept as details; for idfs 1.5 and 3.0 the value is 1.5.
        return Explanation.match(value, "idf(), min of:", Arrays.copyOf(explains, count));
    }

    /**
     * Merges the array of idf explanations into one explanation equivalent to the
     * maximum idf in the array.  Note that this only generates a new explanation
     * if the array has more than one valid element.
     *
     * The returned explanations value should function as the merged idf.
     *
     * @param explains          Explanations with valid idf values.
     * @param count             The number of explains that should be considered.
     * @return                  A merged value.
     */
    protected Explanation maxIdf(final Explanation[] explains, final int count) {
        if (count == 0) {
            return null;
        }
        if (count == 1) {
            return explains[0];
        }
        float value = explains[0].getValue();
        for (int i = 1; i < count; i++) {
            value = Math.max(value, explains[i].getValue());
        }
        // For idfs 1.5 and 3.0 this yields 3.0.
        return Explanation.match(value, "idf(), max of:", Arrays.copyOf(explains, count));
    }

    /**
     * Merges the array of idf explanations into one explanation equivalent to the
     * sum of the provided array.  Note that this only generates a new explanation
     * if the array has more than one valid element.
     *
     * The returned explanations value should function as the merged idf.
     *
     * @param explains          Explanations with valid idf values.
     * @param count             The number of explains that should be considered.
     * @return                  A merged value.
     */
    protected Explanation sumIdf(final Explanation[] explains, final int count) {
        if (count == 0) {
            return null;
        }
        if (count == 1) {
            return explains[0];
        }
        float value = explains[0].getValue();
        for (int i = 1; i < count; i++) {
            value = value + explains[i].getValue();
        }
        // For idfs 1.5 and 3.0 this yields 4.5.
        return Explanation.match(value, "idf(), sum of:", Arrays.copyOf(explains, count));
    }

    /**
     * Produces an idf explanation for a term.
     * @param ctx           The context represented by the {@link TermSpan}
     * @param term          The term we require a doc freq for.
     * @return              An explanation detailing the idf.
     * @exception IOException   Thrown if the {@link TermContext} requires information
     *                      from the disk to calculate the doc freq and that information
     *                      was not available.
     */
    public abstract Explanation idf(TermSpan term, TermContext ctx) throws IOException;

    /**
     * Calculates and returns the idf explanation for all offspring spans of a SpanEnum.
     * All subclasses should override {@link #idf(TermSpan, TermContext)}, but those implementing
     * Or/And/Phrase spans should override this as well.  This implementation simply returns the
     * weight's explanation via {@link SpanWeight#explainIDF(SimScorer)}.
     * @param w                 This spans weight.
     * @exception IOException   Thrown if the postings reader cannot load information that is
     *                          required for term weight generation.
     */
    public Explanation idf(final SpanWeight w) throws IOException {
        // Defers to the weight, which walks its own children for composite spans.
        return w.explainIDF(this);
    }

    /**
     * Returns the value for normalization.  This is the nodes portion of the
     * vector normalization.
     *
     * @param weight    The weight constant for a span tree.  This is generally used as
     *                  the result of a maximum query but is not required to fit that
     *                  contract.
     * @param idf       The idf returned by {@link #idf(SpanWeight)} or
     *                  {@link #idf(TermSpan, TermContext)}.
     * @param queryBoost    The query boost used by the client (not the boost applied
     *                      to sub nodes of a span query tree).  This boost value is
     *                      used as part of the idf (at least with Lucene's default
     *                      similarity).
     *
     *
     * @return The normalization term.
     */
    public abstract float getValueForNormalization(SpanWeight weight, Explanation idf, float queryBoost);

    /**
     * Loads the normalization values for the scorer's field.
     * @param reader        The reader to load the normalization values from.
     * @return              The normalization values.
     * @exception IOException   Thrown if the normalization values cannot be loaded.
     */
    public abstract NumericDocValues getNormValues(LeafReader reader) throws IOException;

    /**
     * Creates a dynamic scorer of the provided type.
     * @param norms         The normalization values for the field.  Generally this is a
     *                      value loaded via {@link LeafReader#getNormValues(String)}.
     * @param spans         The enumerator used to identify the location of the match.
     * @param boost         The boost value for the top level query.
     * @return              The created scorer.
     * @exception IOException   Thrown if the postings reader cannot load information that is
     *                      required for scorer generation.
     */
    public abstract SpanScorer scorer(NumericDocValues norms, final SpanEnum spans, float boost)
        throws IOException;

    /**
     * Performs the normalization and generates a weight value using the provided arguments.
     * @param idf           The idf returned by {@link #idf(SpanWeight)} or
     *                      {@link #idf(TermSpan, TermContext)}.
     * @param queryNorm     The previously calculated query normalization value.  This
     *                      value is calculated after generating the initial value
     *                      provided by {@link #getValueForNormalization(SpanWeight, Explanation, float)}
     *                      and adding those values for all sub-spans of the top level query.
     * @param queryBoost    The query boost used by the client (not the boost applied
     *                      to sub nodes of a span query tree).  This boost value is
     *                      used as part of the idf (at least with Lucene's default
     *                      similarity).
     *
     * @return The weight constant for the query subtree.
     */
    public abstract float getWeight(Explanation idf, float queryNorm, float queryBoost);

    /**
     * Produces a normalization value for a document.
     * @param norms         The normalization values for the field.  Generally this is a
     *                      value loaded via {@link LeafReader#getNormValues(String)}.
     * @param doc           The id of the normalization value that is being requested.
     * @return              The document's normalization value.
     */
    public abstract float norm(final NumericDocValues norms, final int doc);

    /**
     * Produces a scoring explanation.
     * @param norms         The normalization values for the field.  Generally this is a
     *                      value loaded via {@link LeafReader#getNormValues(String)}.
     * @param doc           The id being scored.
     * @return              The explanation.
     */
    public abstract Explanation explain(final NumericDocValues norms, final int doc);

    /**
     * Produces a scoring explanation.
     *
     * @param span          The span query that this term is a part of.
     * @param idf           The idf explanation returned by {@link #idf(SpanWeight)} or
     *                      {@link #idf(TermSpan, TermContext)}.
     * @param weight        This spans weight.
     * @param norm          The normalization value explanation for the document (see {@link #norm(NumericDocValues, int)}).
     * @param queryBoost    The query boost that should be considered.
     * @param queryNorm     The query norm explanation (see {@link #getWeight(Explanation, float, float)}).
     * @param freq          The frequency explanation of the span.
     * @return              The explanation.
     */
    public abstract Explanation explain(final Span span, Explanation idf, Explanation weight, Explanation norm,
        Explanation queryBoost, Explanation queryNorm, Explanation freq);

    /**
     * Produces a frequency value for a span.
     * @param freq          The frequency of the span (may be ignored).
     * @param norm          The norm generated by the scorer.
     * @param weight        The weight generated by the scorer.
     * @return              The score.
     */
    public abstract float score(float freq, float norm, float weight);

}
