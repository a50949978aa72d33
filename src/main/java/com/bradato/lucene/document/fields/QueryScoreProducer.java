/*
 * Fills a float field with a query's score for each requested document. createArgument creates a
 * weight for the QueryScore and normalizes it once. It then registers an internal float field and
 * registers a producer for that field id through RealTimeFieldProducer. Per segment, resolve
 * returns a ScoreConsumer only when the receiver has a collector for the field and the weight
 * yields a scorer. The consumer then advances the scorer as documents arrive and writes scores for
 * matching documents.
 */
package com.bradato.lucene.document.fields;

import com.bradato.lucene.document.DocumentBuilder;
import com.bradato.lucene.document.FieldArgument;
import com.bradato.lucene.document.FieldCollector;
import com.bradato.lucene.document.FieldProducer;
import com.bradato.lucene.document.FieldReceiver;
import com.bradato.lucene.search.query.BradatoWeight;
import com.bradato.lucene.search.rtf.RealTimeFieldProducer;
import com.bradato.lucene.util.DocConsumer;

import java.io.IOException;

import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.search.Scorer;
import org.apache.lucene.search.Weight;

/**
 * A {@link FieldProducer} that resolves relevancy of a field only if requested
 */
public final class QueryScoreProducer implements FieldProducer{
    private final String name;
    private final Weight weight;

    public QueryScoreProducer(String name, Weight weight) {
        this.name= name;
        this.weight= weight;
    }

    @Override public DocConsumer resolve(LeafReaderContext context, FieldReceiver dest, int tableId) throws IOException {
        FieldCollector sink= dest.getCollector(name);
        if (sink != null) {
            // Lucene returns a null scorer when nothing in the segment matches; resolve then
            // returns null and the segment is skipped.
            Scorer scorer= weight.scorer(context, null);
            if (scorer != null) {
                return new ScoreConsumer(context, weight, scorer, sink);
            }
        }
        return null;
    }

    /**
     * Creates an {@link FieldArgument} from the given {@link DocumentBuilder}.
     *
     * @param context the {@link DocumentBuilder}
     * @param input the {@link QueryScore}
     * @return the {@link FieldArgument}
     * @throws IOException if an i/o error occurs
     */
    public static FieldArgument createArgument(DocumentBuilder context, QueryScore input) throws IOException {
        FieldArgument builder= CustomArgument.newFloat();
        BradatoWeight weight= context.getSearcher().createWeight(input);
        float sumOfSquares= weight.getValueForNormalization();
        // The norm is the inverse square root of the sum of squares: a sum of 4 gives 1/2 = 0.5. A
        // sum of 0 gives an infinite norm.
        float norm= (float) (1.0 / Math.sqrt(sumOfSquares));
        // Normalization happens once here, before the weight goes to the producer, so each
        // segment's scorer uses the same normalized weight.
        weight.normalize(1.0F, norm);
        // The field id must exist before the producer is built, because resolve finds its
        // collector by this id.
        String fieldId = context.registerInternalField(builder);
        QueryScoreProducer scorer = new QueryScoreProducer(fieldId, weight);
		context.register(RealTimeFieldProducer.apply(context, input.getFieldInfo(), scorer));
        return builder;
    }

    /**
     * Scorers only move forward, so this consumer tracks its position and builds a new scorer when
     * asked for an earlier document.
     */
    private static final class ScoreConsumer implements DocConsumer {
        private final LeafReaderContext context;
        private final Weight weight;
        private final FieldCollector sink;
        private final int sinkId;

        private Scorer scorer;
        /**
         * docId is the scorer's current document (-1 before the first advance); lastDoc is the
         * last document requested.
         */
        private int docId= -1;
        private int lastDoc= -1;

        public ScoreConsumer(LeafReaderContext context, Weight weight, Scorer scorer, FieldCollector sink) {
            this.context= context;
            this.weight= weight;
            this.scorer= scorer;
            this.sink= sink.sink();
            this.sinkId= sink.sinkId();
        }

        @Override public void addDoc(int doc) throws IOException {
            // A request below the previous one cannot be served by the forward-only scorer, so a
            // fresh scorer is created: after 5, a request for 3 rebuilds and advances to 3.
            if (doc < lastDoc) {
                this.scorer= weight.scorer(context, null);
                docId= scorer.advance(doc);
            } else if (docId < doc) {
                docId= scorer.advance(doc);
            }
            if (docId == doc) {
                sink.addFloat(sinkId, scorer.score());
            }
            lastDoc= doc;
        }
    }
}
