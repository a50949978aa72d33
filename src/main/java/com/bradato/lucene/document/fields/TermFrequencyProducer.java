/*
 * Fills an integer field with how often a term occurs in each requested document. createArgument
 * registers an internal integer field, then registers a producer for that id through
 * RealTimeFieldProducer. Per segment, resolve returns a FreqConsumer only when the receiver has a
 * collector for the field and the segment has postings for the term. The consumer walks the
 * postings forward as documents arrive and writes each matching document's frequency; documents
 * without the term get no value.
 */
package com.bradato.lucene.document.fields;

import com.bradato.lucene.document.DocumentBuilder;
import com.bradato.lucene.document.FieldArgument;
import com.bradato.lucene.document.FieldCollector;
import com.bradato.lucene.document.FieldProducer;
import com.bradato.lucene.document.FieldReceiver;
import com.bradato.lucene.schema.FieldDef;
import com.bradato.lucene.search.rtf.RealTimeFieldProducer;
import com.bradato.lucene.util.DocConsumer;

import java.io.IOException;

import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.index.PostingsEnum;
import org.apache.lucene.index.Term;

/**
 * A {@link FieldProducer} that resolves the frequency of a term only if requested
 */
public final class TermFrequencyProducer implements FieldProducer{
    private final String name;
    private final Term term;

    public TermFrequencyProducer(String name, Term term) {
        this.name= name;
        this.term= term;
    }

    @Override public DocConsumer resolve(LeafReaderContext context, FieldReceiver dest, int tableId) throws IOException {
        FieldCollector sink= dest.getCollector(name);
        if (sink != null) {
            // LeafReader.postings returns null when the field or term is absent from the segment,
            // and its default flags include frequencies, which freq() needs.
            PostingsEnum iter= context.reader().postings(term);
            if (iter != null) {
                return new FreqConsumer(context, term, iter, sink);
            }
        }
        return null;
    }

    /**
     * Creates an {@link FieldArgument} from the given {@link DocumentBuilder}.
     *
     * @param context the {@link DocumentBuilder}
     * @param field the {@link FieldDef}
     * @param term the {@link Term}
     * @return the {@link FieldArgument}
     * @throws IOException if an i/o error occurs
     */
    public static FieldArgument createArgument(DocumentBuilder context, FieldDef field, Term term) throws IOException {
        FieldArgument builder= CustomArgument.newInteger();
        // The field id is registered before the producer is built, because resolve looks up its
        // collector by this id.
        String fieldId = context.registerInternalField(builder);
        TermFrequencyProducer scorer = new TermFrequencyProducer(fieldId, term);
		context.register(RealTimeFieldProducer.apply(context, field, scorer));
        return builder;
    }

    /**
     * Postings only move forward, so the consumer keeps its position and reopens the postings when
     * asked for an earlier document.
     */
    private static final class FreqConsumer implements DocConsumer {
        private final LeafReaderContext context;
        private final Term term;
        private final FieldCollector sink;
        private final int sinkId;

        private PostingsEnum iter;
        /**
         * docId is the postings' current document (-1 before the first advance); lastDoc is the
         * last document requested.
         */
        private int docId= -1;
        private int lastDoc= -1;

        public FreqConsumer(LeafReaderContext context, Term term, PostingsEnum iter, FieldCollector sink) {
            this.context = context;
            this.term= term;
            this.iter= iter;
            this.sink= sink.sink();
            this.sinkId= sink.sinkId();
        }

        @Override public void addDoc(int doc) throws IOException {
            // An earlier document than the last one forces fresh postings: after 10, a request for
            // 4 reopens them and advances to 4.
            if (doc < lastDoc) {
                this.iter= context.reader().postings(term);
                docId= iter.advance(doc);
            } else if (docId < doc) {
                docId= iter.advance(doc);
            }
            if (docId == doc) {
                // Only a document the postings actually sit on gets a value; a repeated request
                // for it writes the frequency again.
                sink.addInteger(sinkId, iter.freq());
            }
            lastDoc= doc;
        }
    }
}
