package com.bradato.lucene.search.spans;

import com.bradato.lucene.NumberUtils;
import com.bradato.lucene.search.relevancy.ScoreTable;

import java.io.IOException;
import java.util.Arrays;

import org.apache.lucene.index.LeafReader;
import org.apache.lucene.index.NumericDocValues;
import org.apache.lucene.index.PostingsEnum;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.Explanation;
import org.apache.lucene.search.similarities.DefaultSimilarity;

/**
 * A set of static utility methods useful for the {@link Span} package.
 */
public final class TermUtils {

    /**
     * Similarity used to decode norm values.
     */
    public static final DefaultSimilarity NORM_DECODER = new DefaultSimilarity();

    private TermUtils() {
        /* the utility class is not meant to be instantiated */
    }

    /**
     * Retrieve the decoded norm value of a document.
     * @param reader Index reader
     * @param field Field name
     * @param doc Local document identifier
     * @return The document norm, or 1 if the field has no norms
     * @throws IOException On error
     */
    public static float getNorm(final LeafReader reader, final String field, final int doc) throws IOException {
        final NumericDocValues norms = reader.getNormValues(field);
        // Norms are stored as a single byte and decoded here. A field without norms counts as 1.
        return (norms != null) ? NORM_DECODER.decodeNormValue((byte) norms.get(doc)) : 1;
    }

    /**
     * Get the norm values for a field.
     *
     * @param iid True if the norms should be loaded
     * @return Norm values of the field, or null if not requested
     * @throws IOException On error
     */
    @SuppressWarnings("resource")
    public static NumericDocValues norms(final LeafReader reader, final String field, final boolean iid) throws IOException {
        // When iid is false this returns null, which makes explainNorm return null.
        return iid ? reader.getNormValues(field) : null;
    }

    /**
     * Return the frequency (tf) a term occurs within a document. Requires the term posting list to
     * include frequency values.
     * 
     * @param reader Index reader
     * @param term Term to locate
     * @param doc Local document identifier
     * @return The number of term occurrences in the document
     * @throws IOException On error
     */
    public static int tf(final LeafReader reader, final Term term, final int doc) throws IOException {
        // Return 0 instead of NPE if postings enum is null
        final PostingsEnum postings = reader.postings(term, PostingsEnum.FREQS);
        // Returns 0 both when the term is absent from the segment and when advance passes doc
        // because the document lacks the term.
        return (postings != null && postings.advance(doc) == doc) ? postings.freq() : 0;
    }

    public static Explanation explainNorm(final LeafReader reader, final Term term, final int doc, final boolean iid) throws IOException {
        return explainNorm(reader, term.field(), doc, iid);
    }

    public static Explanation explainNorm(final LeafReader reader, final String field, final int doc, final boolean iid) throws IOException {
        final NumericDocValues norms = norms(reader, field, iid);
        if (norms != null) {
            final float norm = NORM_DECODER.decodeNormValue((byte) norms.get(doc));
            final String desc = String.format("fieldNorm(field=%s, doc=%d)", field, doc);
            return Explanation.match(norm, desc);
        }
        // A null result is dropped by filter() when passed to sumOf or productOf.
        return null;
    }

    public static Explanation[] toArray(final Explanation... e) {
        return e;
    }

    /**
     * Element nulls are copied through unchanged, but a null inner array fails. Example: [x] and
     * [y, z] give [x, y, z].
     */
    public static Explanation[] concat(final Explanation[] ... v) {
        int size = 0;
        for (int i = 0; i < v.length; ++i) {
            size += v[i].length;
        }
        final Explanation result[] = new Explanation[size];
        int index = 0;
        for (final Explanation[] s : v) {
            for (final Explanation e : s) {
                result[index] = e;
                ++index;
            }
        }
        return result;
    }

    public static Explanation explainBoost(final float boost) {
        // Returns null for a boost of one, so it disappears from sumOf and productOf.
        return NumberUtils.isOne(boost) ? null : Explanation.match(boost, "boost");
    }

    public static Explanation explainTF(final ScoreTable frequency, final int tf) throws IOException {
        if (frequency != null) {
            return Explanation.match(frequency.score(tf), String.format("tf(%d)", tf));
        }
        return null;
    }

    public static Explanation sumOf(final String desc, final Explanation ... details) {
        return Explanation.match(sum(details), desc + ", sum of:", filter(details));
    }

    public static Explanation productOf(final String desc, final Explanation ... details) {
        return Explanation.match(product(details), desc + ", product of:", filter(details));
    }

    /**
     * Copies the array only once the first null is seen, then compacts the later non-null entries
     * over it. Example: [a, null, b] gives [a, b]. With no nulls, the caller's own array is
     * returned.
     */
    public static Explanation[] filter(final Explanation ... details) {
        Explanation[] rewrite = null;
        int count = 0;
        for (int i = 0; i < details.length; ++i) {
            if (details[i] == null) {
                if (rewrite == null) {
                    rewrite = Arrays.copyOf(details, details.length);
                    count = i;
                }
            }
            else { if (rewrite != null) {
                rewrite[count] = details[i];
                ++count;
            }
            }
        }
        return (rewrite != null) ? Arrays.copyOf(rewrite, count) : details;
    }

    /**
     * Nulls are skipped. An empty input sums to 0, and product returns 1 for it.
     */
    public static float sum(final Explanation ... details) {
        float value = 0;
        for (final Explanation detail : details) {
            if (detail != null) {
                value += detail.getValue();
            }
        }
        return value;
    }

    public static float product(final Explanation ... details) {
        float value = 1;
        for (final Explanation detail : details) {
            if (detail != null) {
                value *= detail.getValue();
            }
        }
        return value;
    }

    public static void boost(final StringBuilder buffer, final float boost) {
        // Uses an exact float comparison, so only exactly 1 omits the "^" suffix.
        if (boost != 1) {
            buffer.append('^').append(boost);
        }
    }

}
