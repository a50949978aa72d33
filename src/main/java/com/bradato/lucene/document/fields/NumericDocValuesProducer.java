/*
 * Reads a numeric doc-values field from each segment and passes each document's long value, with
 * the field type, to the collector under the output name. producer returns null when the segment
 * has no docs-with-field bits or no numeric values, which the inherited resolve hands back as no
 * consumer for that segment.
 */
package com.bradato.lucene.document.fields;

import com.bradato.lucene.document.FieldCollector;
import com.bradato.lucene.schema.FieldType;
import com.bradato.lucene.util.DocConsumer;

import java.io.IOException;

import org.apache.lucene.index.LeafReader;
import org.apache.lucene.index.NumericDocValues;
import org.apache.lucene.util.Bits;

/**
 * Retrieves numeric doc values from an index and
 * forwards them along to a {@link FieldCollector}
 * together with the field's type.
 */
public final class NumericDocValuesProducer extends DocValuesProducer {

  public NumericDocValuesProducer(String output, FieldType type, String input) {
    super(output, type, input);
  }

  @Override
  public final DocConsumer producer(LeafReader reader, FieldCollector sink) throws IOException {
    Bits bits = reader.getDocsWithField(input);
    if(bits == null) { return null; }

    NumericDocValues values = reader.getNumericDocValues(input);
    if (values == null) { return null; }

    return new NumericValuesProducer(sink, bits, values, type);
  }

  private static final class NumericValuesProducer implements DocConsumer {
    private final FieldType type;
    private final FieldCollector sink;
    private final int sinkId;
    private final NumericDocValues values;
    private final Bits bits;

    public NumericValuesProducer(FieldCollector sink, Bits bits, NumericDocValues values, FieldType type) {
      this.sink = sink.sink();
      this.sinkId = sink.sinkId();
      this.bits = bits;
      this.values = values;
      this.type = type;
    }

    @Override
    public void addDoc(int docId) throws IOException {
      // Checking the bits first means documents without the field add nothing to the sink.
      if(bits.get(docId)) {
        // The raw long is passed with the field type; turning it into a typed value is left to the
        // collector.
        sink.addNumeric(sinkId, type, values.get(docId));
      }
    }
  }

}
