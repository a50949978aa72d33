/*
 * Computes an inverse-document-frequency weight for each term of one field from an IndexReader.
 * Recent results are kept in a small least-recently-used cache, so a repeated term skips the
 * docFreq lookup. valueOf is the entry point, and without a reader it returns the shared
 * constant-1 TermBoost instead.
 */
package com.bradato.lucene.document.highlight.vector;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.util.BytesRef;

public class IdfBoost extends TermBoost {

    private static final int CACHE_SIZE = 256;
    private final int maxDoc;
    private final IndexReader reader;
    private final String field;
    private final Cache cache = new Cache();

    private IdfBoost(String field, IndexReader reader, int maxDoc) {
        this.field = field;
        this.reader = reader;
        this.maxDoc = maxDoc;
    }

    public @Override float getBoost(BytesRef term) throws IOException {
        Float cacheHit = cache.get(term);
        if (cacheHit != null) {
            return cacheHit;
        }
        int docFreq = reader.docFreq(new Term(field, term));
        // Example: maxDoc 100 and docFreq 9 give ln(100/10)+1 ≈ 3.30. The +1 in the divisor keeps
        // a docFreq of 0 from dividing by zero.
        float idf = (float) (Math.log(maxDoc / (double) (1 + docFreq)) + 1.0);
        cache.put(term, idf);
        return idf;
    }

    public static TermBoost valueOf(String field, IndexReader reader, int maxDoc) {
        if (reader != null) {
            return new IdfBoost(field, reader, maxDoc);
        }
        return TermBoost.getInstance();
    }

    private static final class Cache extends LinkedHashMap<BytesRef, Float> {
        public Cache() {
            // The third argument turns on access order, so each get or put moves the entry to the
            // end and the eldest entry is the least recently used one.
            super(10, .75f, true);
        }

        protected @Override boolean removeEldestEntry(Map.Entry<BytesRef, Float> eldest) {
            // Evicts as soon as a 257th entry is inserted, which caps the cache at 256 terms.
            return this.size() > CACHE_SIZE;
        }

    }

}
