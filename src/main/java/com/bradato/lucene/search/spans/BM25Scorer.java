/*
 * Computes BM25 scores for span matches on one field. The constructor reads collection statistics
 * once and precomputes the length-normalization term for every possible encoded norm byte. norm()
 * looks that value up per document, getWeight folds idf, boost and (k1 + 1) into one weight, and
 * score() combines them. The per-document formula is therefore weight * freq / (freq + k1 * (1 - b
 * + b * len / avgLen)). Setting b to 0 skips loading norms entirely.
 */
package com.bradato.lucene.search.spans;

import java.io.IOException;

import org.apache.lucene.index.LeafReader;
import org.apache.lucene.index.NumericDocValues;
import org.apache.lucene.index.TermContext;
import org.apache.lucene.search.CollectionStatistics;
import org.apache.lucene.search.Explanation;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.TermStatistics;
import org.apache.lucene.search.similarities.BM25Similarity;

public class BM25Scorer extends SimScorer {
    private static final Sim SIM = new Sim();

    /**
     * Cache of the length normalization for each encoded norm byte to avoid repeating the division
     */
    private final float [] cache = new float[256];

    /**
     * Default values of the free parameters b and k1
     */
    public static final float DEFAULT_B = 0.75f;
    public static final float DEFAULT_K1 = 1.2f;

    private final IndexSearcher searcher;
    private final float k1;
    private final float b;
    private final float avgFieldLength;
    private final long numDocs;

    private float queryBoost = 1f;

    /**
     * Creates a new BM scorer using BM11 for the given field.
     * @return a new scorer
     */
    public static BM25Scorer bm11(IndexSearcher searcher, String field) throws IOException {
        // b = 1 applies full document-length normalization.
        return new BM25Scorer(searcher, field, DEFAULT_K1, 1f);
    }

    /**
     * Creates a new BM scorer using BM15 for the given field.
     * @return a new scorer
     */
    public static BM25Scorer bm15(IndexSearcher searcher, String field) throws IOException {
        // b = 0 ignores document length, so getNormValues returns null and every document uses the
        // plain k1 addend.
        return new BM25Scorer(searcher, field, DEFAULT_K1, 0f);
    }

    /**
     * Constructs a new BM scorer using the given field and coefficients
     * @param searcher the index searcher used to search the field
     * @param field the field to search against
     * @param k1 the free parameter k1
     * @param b the free parameter b
     */
    public BM25Scorer(IndexSearcher searcher, String field, float k1, float b) throws IOException {
        super(field);

        CollectionStatistics stats = searcher.collectionStatistics(field);

        this.searcher = searcher;
        this.b = b;
        this.k1 = k1;
        this.numDocs = stats.maxDoc();

        long sumTotalTermFreq = stats.sumTotalTermFreq();
        // Average tokens per document. It falls back to 1 when the total term frequency is zero or
        // negative, which also keeps the division in the cache table finite. For example, 1000
        // total tokens over 200 documents gives 5.
        this.avgFieldLength = (sumTotalTermFreq > 0) ? (float)((double)sumTotalTermFreq / numDocs) : 1;

        for (int i = 0; i < cache.length; i++) {
            cache[i] = k1 * ((1 - b) + b * SIM.decodeNormValue((byte)i) / avgFieldLength);
        }
    }

    @Override
    public Explanation orIdf(Explanation[] details, int total) {
        return maxIdf(details, total);
    }

    @Override
    public Explanation phraseIdf(Explanation[] details, int total) {
        return sumIdf(details, total);
    }

    @Override
    public long maxDoc() {
        return numDocs;
    }

    @Override
    public long docFreq(TermSpan term, TermContext context) throws IOException {
        return searcher.termStatistics(term.term(), context).docFreq();
    }

    @Override
    public Explanation idf(TermSpan span, TermContext context) throws IOException {
        TermStatistics stats = searcher.termStatistics(span.term(), context);

        long docFreq = stats.docFreq();
        float idf = SIM.idf(docFreq, numDocs);

        return Explanation.match(idf, "idf(term=" + span + ", docFreq=" + docFreq + ", maxDocs=" + numDocs + ")");
    }

    /**
     * Returns the squared boosted idf when a term idf is known, otherwise the squared boosted
     * value of the nested weight, otherwise the squared boost alone. For example, idf 2 and boost
     * 1.5 give 9.
     */
    @Override
    public float getValueForNormalization(SpanWeight weight, Explanation idf, float boost) {
        if(idf != null) {
            float value = idf.getValue() * boost;
            return value * value;
        } else if(weight != null) {
            float value = weight.getValueForNormalization() * boost;
            return value * value;
        }

        return boost * boost;
    }

    @Override
    public Explanation idf(SpanWeight weight) {
        return null;
    }

    @Override
    public NumericDocValues getNormValues(LeafReader reader) throws IOException {
        // A null return tells norm() and explain() to treat every document as having no length
        // information.
        return (b != 0.0f) ? reader.getNormValues(field) : null;
    }

    @Override
    public SpanScorer scorer(NumericDocValues norms, SpanEnum spans, float boost) throws IOException {
        if(boost != 0.0f) {
            // A zero boost gets the plain SpanScorer instead of the frequency-based one.
            return new SpanFrequencyScorer(spans, norms, this, boost);
        } else {
            return new SpanScorer(spans, norms, this, boost);
        }
    }

    @Override
    public float getWeight(Explanation idf, float queryNorm, float queryBoost) {
        if(idf != null) {
            // Multiplying by (k1 + 1) here means score() only has to compute freq / (freq + norm).
            // Without an idf, only the boost is used.
            return idf.getValue() * queryBoost * (k1 + 1);
        } else {
            return queryBoost;
        }
    }

    @Override
    public float norm(NumericDocValues norms, int doc) {
        // The byte is masked to 0 to 255 before indexing, since a raw negative byte would be an
        // invalid index. Without norms this returns k1, the same value the table holds when b = 0.
        return norms != null ? cache[(byte)norms.get(doc) & 0xff] : k1;
    }

    @Override
    public float score(float weight, float norm, float freq) {
        // Example with k1 = 1.2, b = 0, freq = 2 and weight = idf * 2.2: the result is idf * 2.2 *
        // 2 / 3.2 = idf * 1.375.
        return weight * freq/(freq + norm);
    }

    @Override
    public Explanation explain(NumericDocValues norms, int doc) {
        if (norms != null) {
            return Explanation.match(SIM.decodeNormValue((byte)norms.get(doc)), "fieldLength");
        } else {
            return null;
        }
    }

    @Override
    public Explanation explain(Span span, Explanation fieldNorm, Explanation idf, Explanation freq, Explanation pos, Explanation queryNorm, Explanation queryBoost) {
        String desc = String.format("weight(%s:%s)", field, span.toString());

        // A zero query boost short-circuits to a zero explanation instead of building the full
        // product.
        if(queryBoost != null && queryBoost.getValue() == 0f) {
            return Explanation.match(0f, desc, queryBoost);
        }

        return TermUtils.productOf(desc, queryBoost, idf, explain(fieldNorm, freq));
    }

    private Explanation explain(Explanation fieldNorm, Explanation freq) {
        if(fieldNorm == null) {
            // Recomputes tf from the raw frequency rather than the cached table, matching norm()
            // when no length is available.
            float score = (freq.getValue() * (k1 + 1)) / (freq.getValue() + k1);
            return Explanation.match(score, "tf(freq=" + freq.getValue() + ", k1=" + k1 + ", b=0.0)");
        } else {
            float fl = fieldNorm.getValue();
            // Uses the decoded field length, so this reproduces the cached denominator value for
            // the same document.
            float score = (freq.getValue() * (k1 + 1)) / (freq.getValue() + k1 * (1 - b + b * fl/avgFieldLength));
            return Explanation.match(score, "tf(freq=" + freq.getValue() + ", fieldLength=" + fl + ", avgFieldLength=" + avgFieldLength + ", k1=" + k1 + ", b=" + b + ")");
        }
    }

    private static final class Sim extends BM25Similarity {
        // Expose a couple of protected methods
        @Override
        public float idf(long docFreq, long numDocs) {
            return super.idf(docFreq, numDocs);
        }

        @Override
        public float decodeNormValue(byte value) {
            return super.decodeNormValue(value);
        }
    }
}
