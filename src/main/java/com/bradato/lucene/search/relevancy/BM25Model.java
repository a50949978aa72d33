/*
 * Scoring model that holds the BM25 parameters k1 and b and builds a BM25Scorer from them for a
 * searcher and field. The static factories all use k1 = 1.2 and differ only in b: bm25 uses 0.75,
 * bm11 uses 1 and bm15 uses 0. These are the usual BM11 and BM15 settings, where b applies
 * document-length normalization fully or not at all.
 */
package com.bradato.lucene.search.relevancy;

import com.bradato.lucene.search.spans.BM25Scorer;

import java.io.IOException;

import org.apache.lucene.search.IndexSearcher;

public class BM25Model extends ScoringModel {
    public static final String BM25_MODEL_NAME = "bm25";
    public static final String BM11_MODEL_NAME = "bm11";
    public static final String BM15_MODEL_NAME = "bm15";
    public static final float DEFAULT_B = 0.75F;
    public static final float DEFAULT_K1 = 1.2F;
    private float b = DEFAULT_B;
    private float k1 = DEFAULT_K1;

    public static BM25Model bm11(String name) {
        return new BM25Model(name, DEFAULT_K1, 1.0F);
    }

    public static BM25Model bm15(String name) {
        return new BM25Model(name, DEFAULT_K1, 0.0F);
    }

    public static BM25Model bm25(String name) {
        return new BM25Model(name, DEFAULT_K1, DEFAULT_B);
    }

    public BM25Model(String name) {
        super(name);
    }

    public BM25Model(String name, float k1, float b) {
        this(name);
        this.k1 = k1;
        this.b = b;
    }

    public float getB() {
        return this.b;
    }

    public void setB(float value) {
        this.b = value;
    }

    public float getK1() {
        return this.k1;
    }

    public void setK1(float value) {
        this.k1 = value;
    }

    /**
     * Returns 1 for any sum of squares, so query weights are never rescaled by this model.
     */
    public float queryNorm(float sumOfSquares) {
        return 1.0F;
    }

    /**
     * Reads k1 and b at call time, so setter changes affect scorers built afterwards but not ones
     * already built.
     */
    public BM25Scorer scorer(IndexSearcher searcher, String field) throws IOException {
        return new BM25Scorer(searcher, field, this.k1, this.b);
    }

    public BM25Model clone() {
        return (BM25Model)super.clone();
    }

    /**
     * Equality needs the base model to be equal and both parameters to match exactly under float
     * ==.
     */
    public boolean equals(Object other) {
        if (other instanceof BM25Model && super.equals(other)) {
            BM25Model o = (BM25Model)other;
            return this.b == o.b && this.k1 == o.k1;
        } else {
            return false;
        }
    }
}
