/*
 * Supplies the PartitionId virtual field, which tags every collected document with an integer
 * taken from the document builder's local port. createArgument registers an integer internal field
 * and a producer bound to its id; for each segment the producer looks up the field's collector and
 * returns a consumer that writes that same integer for every document. eval on a single document
 * returns a null value.
 */
package com.bradato.lucene.document.virtual;

import com.bradato.lucene.document.DocumentBuilder;
import com.bradato.lucene.document.DocumentContext;
import com.bradato.lucene.document.FieldArgument;
import com.bradato.lucene.document.FieldCollector;
import com.bradato.lucene.document.FieldExpressionFactory;
import com.bradato.lucene.document.FieldProducer;
import com.bradato.lucene.document.FieldReceiver;
import com.bradato.lucene.document.buffer.FieldBuffer;
import com.bradato.lucene.document.constant.NullValue;
import com.bradato.lucene.document.fields.CustomArgument;
import com.bradato.lucene.util.DocConsumer;
import com.bradato.sdk.BradatoIOException;
import com.bradato.sdk.search.fields.PartitionId;

import java.io.IOException;

import org.apache.lucene.index.LeafReaderContext;

public class PartitionIdFactory extends FieldExpressionFactory<PartitionId> {

    @Override
    public FieldBuffer eval(DocumentContext context, final PartitionId input) throws IOException {
        return new NullValue();
    }

    @Override
    public FieldArgument createArgument(DocumentBuilder context, final PartitionId input)
        throws BradatoIOException {

        final FieldArgument builder =
            CustomArgument.newInteger();

        // The registered field id links the returned argument to the producer, which finds its
        // collector by this id.
        final String fieldId = context.registerInternalField(builder);
        // context.getLocalPort() is the value emitted as the partition id.
        context.register(new PartitionIdReader(fieldId, context.getLocalPort()));
        return builder;
    }

    private static final class PartitionIdReader implements FieldProducer {

        private final String name;
        private final int partitionId;

        public PartitionIdReader(final String name, final int partitionId) {
            this.name = name;
            this.partitionId = partitionId;
        }

        @Override
        public DocConsumer resolve(final LeafReaderContext segment, final FieldReceiver dest,
            final int tableId) {
            final FieldCollector sink = dest.getCollector(name);
            // When the receiver has no collector for this field, no consumer is created for the
            // segment.
            return (sink != null) ? new PartitionIdConsumer(partitionId, sink) : null;
        }
    }

    private static final class PartitionIdConsumer implements DocConsumer {

        private final int partitionId;
        private final FieldCollector sink;
        private final int sinkId;

        public PartitionIdConsumer(final int partitionId, final FieldCollector sink) {
            this.partitionId = partitionId;
            // Sink and sink id are read once here rather than on every document.
            this.sink = sink.sink();
            this.sinkId = sink.sinkId();
        }

        @Override
        public void addDoc(int doc) throws IOException {
            sink.addInteger(sinkId, partitionId);
        }
    }
}
