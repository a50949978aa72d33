/*
 * Produces a pseudo-random integer per document for a named field by hashing, with
 * LuceneUtils.hash, the folded seed plus the document's index-wide number (docBase plus doc).
 */
package com.bradato.lucene.document.virtual;

import com.bradato.lucene.LuceneUtils;
import com.bradato.lucene.document.FieldCollector;
import com.bradato.lucene.document.FieldProducer;
import com.bradato.lucene.document.FieldReceiver;
import com.bradato.lucene.util.DocConsumer;

import java.io.IOException;

import org.apache.lucene.index.LeafReaderContext;

final class RandomReader implements FieldProducer {

    private final String name;
    private final int seed;

    public RandomReader(final String name, final long seed) {
        this.name = name;
        // Folds the 64-bit seed to 32 bits by XOR of its halves, e.g. a high half of 1 and a low
        // half of 5 give 4.
        this.seed = (int) (seed ^ (seed >>> 32));
    }

    @Override
    public DocConsumer resolve(final LeafReaderContext segment, final FieldReceiver dest, final int tableId) {
        final FieldCollector collector = dest.getCollector(name);
        if (collector == null) {
            return null;
        }
        // Adding docBase gives documents in different segments different hash inputs; int overflow
        // in the sum simply wraps.
        return new RandomSegmentReader(seed + segment.docBase, collector);
    }

    private static final class RandomSegmentReader implements DocConsumer {

        private final FieldCollector sink;
        private final int sinkId;
        private final int seed;

        public RandomSegmentReader(final int seed, final FieldCollector sink) {
            this.sink = sink.sink();
            this.sinkId = sink.sinkId();
            this.seed = seed;
        }

        @Override
        public void addDoc(int doc) throws IOException {
            sink.addInteger(sinkId, LuceneUtils.hash(seed + doc));
        }
    }
}
