/*
 * Builds an IntegerVector of per-document ints for one field of a LeafReader. seek positions the
 * ".fields" terms on the field's lower-cased name, getBlockShift turns that term's docFreq and the
 * reader's maxDoc into a layout code, and getIntegerVector builds a constant vector, a plain array
 * filled with the default, or a block vector fed from the term's postings. A missing ".fields"
 * terms or a missing field term ends as a constant vector of the default value.
 */
package com.bradato.lucene.util;

import com.bradato.lucene.schema.FieldDef;
import com.bradato.lucene.util.resources.Resources;

import java.io.IOException;
import java.util.Arrays;

import org.apache.lucene.index.LeafReader;
import org.apache.lucene.index.PostingsEnum;
import org.apache.lucene.index.Terms;
import org.apache.lucene.index.TermsEnum;
import org.apache.lucene.util.BytesRef;

public final class IntegerVectorUtils {
    /**
     * Layout codes from getBlockShift: SHIFT_CONSTANT when the field has no term,
     * SHIFT_UNCOMPRESSED for one int per document, SHIFT_2K passed on as the shift for
     * IntegerBlockVector.
     */
    public static final int SHIFT_2K = 11;
    public static final int SHIFT_UNCOMPRESSED = 0;
    public static final int SHIFT_CONSTANT = -1;

    /**
     * A compressed layout is only chosen when fewer than this share of documents carry the field
     * term.
     */
    private static final double COMPRESSION_RATIO = 0.9d;
    /**
     * Readers with fewer documents than this always get a plain array, whatever the ratio.
     */
    private static final int MIN_COMPRESSED_SIZE = 16384;


    private IntegerVectorUtils() {
    }


    public static IntegerVector getIntegerVector(int constantValue) {
        return new ConstantIntegerVector(constantValue);
    }


    public static IntegerVector getIntegerVector(int[] values) {
        return new IntegerArrayVector(values);
    }


    public static IntegerVector getIntegerVector(Resources malloc, FieldDef field, LeafReader reader,
            int defaultValue) throws IOException {
        // seek may return null, which getBlockShift maps to SHIFT_CONSTANT.
        return getIntegerVector(malloc, field, reader, seek(field, reader), defaultValue);
    }


    public static IntegerVector getIntegerVector(Resources malloc, FieldDef field, LeafReader reader,
            TermsEnum terms, int defaultValue) throws IOException {
        int shift = getBlockShift(field, terms, reader.maxDoc());
        if(shift == SHIFT_CONSTANT) {
            return getIntegerVector(defaultValue);
        }else if(shift == SHIFT_UNCOMPRESSED) {
            int[] values = malloc.newIntArray(reader.maxDoc());
            // When the first slot already holds defaultValue the array is taken as holding it
            // throughout and the fill is skipped.
            if(values[0] != defaultValue) {
                Arrays.fill(values, defaultValue);
            }
            return new IntegerArrayVector(values);
        }else {
            // Postings are requested with the NONE flags, so only document ids are read.
            return IntegerBlockVector
                    .valueOf(malloc, reader, terms.postings(null, null, PostingsEnum.NONE), shift, defaultValue);
        }
    }


    /**
     * Seeks the ".fields" TermsEnum to the term naming this field.
     * @param field the field to look up
     * @param reader the reader to search
     * @return the positioned TermsEnum, or null if the field term is absent
     * @throws IOException
     */
    private static TermsEnum seek(FieldDef field, LeafReader reader) throws IOException {
        Terms terms = reader.terms(".fields");
        if(terms != null) {
            TermsEnum iter = terms.iterator();
            if(iter.seekExact(new BytesRef(field.getName().toLowerCase()))) {
                return iter;
            }
        }
        return null;
    }


    private static int getBlockShift(FieldDef field, TermsEnum terms, int maxDoc) throws IOException {
        if(terms != null) {
            int df = terms.docFreq();
            // Example: maxDoc 20000 and docFreq 10000 give 0.5, below 0.9, so a field whose
            // properties allow compressed caching gets SHIFT_2K; with maxDoc 10000 the size check
            // returns SHIFT_UNCOMPRESSED before the ratio matters.
            double ratio = (double)df / (double)maxDoc;
            if(maxDoc < MIN_COMPRESSED_SIZE) {
                return SHIFT_UNCOMPRESSED;
            }
            if(ratio < COMPRESSION_RATIO && field.getProperties().cacheCompressed()) {
                return SHIFT_2K;
            }
            return SHIFT_UNCOMPRESSED;
        }else {
            return SHIFT_CONSTANT;
        }
    }


    /**
     * Returns the same value for every index; set stays the inherited no-op.
     */
    private static final class ConstantIntegerVector extends IntegerVector {
        private final int defaultValue;


        public ConstantIntegerVector(int defaultValue) {
            this.defaultValue = defaultValue;
        }


        @Override
        public int intValue(int index) {
            return defaultValue;
        }

    }

    /**
     * Holds the array it is given, not a copy, so set writes through to the caller's array.
     */
    private static final class IntegerArrayVector extends IntegerVector {
        private final int[] values;


        public IntegerArrayVector(int[] values) {
            this.values = values;
        }


        @Override
        public void set(int index, int value) {
            this.values[index] = value;
        }


        @Override
        public int intValue(int index) {
            return this.values[index];
        }


        @Override
        public long memsize() {
            // Four bytes per int slot.
            return 4l * values.length;
        }
    }

}
