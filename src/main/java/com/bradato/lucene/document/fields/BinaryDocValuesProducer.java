/*
 * Reads one field's binary doc values from each segment and decodes every present value into the
 * collector listening under the output name. The inherited resolve finds that collector, producer
 * builds a per-segment consumer from the docs-with-field bits, the binary values and a CacheField
 * decoder made from the field type, and the consumer's addDoc forwards each document's bytes
 * through the decoder.
 */
package com.bradato.lucene.document.fields;

import com.bradato.lucene.document.FieldCollector;
import com.bradato.lucene.document.cache.CacheField;
import com.bradato.lucene.schema.FieldType;
import com.bradato.lucene.util.DocConsumer;

import java.io.IOException;

import org.apache.lucene.index.BinaryDocValues;
import org.apache.lucene.index.LeafReader;
import org.apache.lucene.util.Bits;

public class BinaryDocValuesProducer extends DocValuesProducer {

  public BinaryDocValuesProducer(String output, FieldType type, String input) {
    super(output, type, input);
  }

  /**
   * Subclasses may override this to supply binary values another way; producer stays final and
   * calls it only after the docs-with-field bits are known to exist.
   */
  protected BinaryDocValues getDocValues(LeafReader reader, String fieldName) throws IOException {
    return reader.getBinaryDocValues(fieldName);
  }

  @Override
  public final DocConsumer producer(LeafReader reader, FieldCollector sink) throws IOException {
    Bits bits = reader.getDocsWithField(input);
    if(bits == null) { return null; }

    BinaryDocValues values = getDocValues(reader, input);
    if (values == null) { return null; }

    CacheField decoder = type.newField(input);
    return new BinaryValuesProducer(sink, bits, values, decoder);
  }

  private static final class BinaryValuesProducer implements DocConsumer {
    private final Bits bits;
    private final BinaryDocValues values;
    private final FieldCollector sink;
    private final int sinkId;
    private final CacheField decoder;

    public BinaryValuesProducer(FieldCollector sink, Bits bits, BinaryDocValues values, CacheField decoder) {
      this.bits = bits;
      this.values = values;
      this.sink = sink.sink();
      this.sinkId = sink.sinkId();
      this.decoder = decoder;
    }

    @Override
    public void addDoc(int docId) throws IOException {
      if(bits.get(docId)) {
        decoder.collectBinary(values.get(docId), sink, sinkId);
      }
    }
  }

}
