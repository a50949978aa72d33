package com.bradato.lucene.document.fields;

import com.bradato.lucene.document.DocumentBuilder;
import com.bradato.lucene.document.DocumentContext;
import com.bradato.lucene.document.FieldArgument;
import com.bradato.lucene.document.FieldCollector;
import com.bradato.lucene.document.FieldExpressionFactory;
import com.bradato.lucene.document.buffer.FieldBuffer;
import com.bradato.lucene.document.constant.NullValue;
import com.bradato.lucene.schema.FieldDef;
import com.bradato.lucene.schema.FieldType;
import com.bradato.lucene.search.rtf.RealTimeFieldProducer;
import com.bradato.lucene.util.DocConsumer;
import com.bradato.sdk.search.fields.FieldLength;

import java.io.IOException;

import org.apache.lucene.index.LeafReader;
import org.apache.lucene.index.NumericDocValues;
import org.apache.lucene.search.similarities.BM25Similarity;

/**
 * Exposes a field's indexed length as a float, decoded from the BM25 norm byte of its search
 * field.
 */
public class FieldLengthFactory extends FieldExpressionFactory<FieldLength> {

  private static final Decoder DECODER = new Decoder();

  @Override
  public FieldBuffer eval(DocumentContext context, FieldLength input) throws IOException {
    // For non-search processing we have no search field information
    return new NullValue(FieldType.FLOAT);
  }

  @Override
  public FieldArgument createArgument(DocumentBuilder document, FieldLength source) throws IOException {

    // Get the field and see if it has a search field mapping for us
    String name = source.getFieldName();
    FieldDef field = document.getFieldInfoOrNull(name);

    // If we don't have a field, or the field has no search mapping,
    // return an unregistered floating-point argument
    if(field == null || field.getSearchField() == null) {
      return CustomArgument.newFloat();
    }

    // Precompute the decoded length for every norm byte
    float[] cache = new float[256];
    // Entry zero stays 0 instead of being decoded, so a zero norm maps to length 0.
    cache[0] = 0f;
    for(int i=1; i<cache.length; i++) {
      cache[i] = DECODER.decodeFieldLength(i);
    }

    // Construct the destination argument and register the producer
    FieldArgument builder = CustomArgument.newFloat();
    String fieldId = document.registerInternalField(builder);
    // The producer is wrapped by RealTimeFieldProducer before registration.
    document.register(RealTimeFieldProducer.apply(document, field,
                  new Producer(fieldId, field.getSearchField(), cache)));

    // We have a field to map, return the newly created argument
    return builder;
  }

  private static final class Producer extends DocValuesProducer {

    private final float[] cache;

    public Producer(String output, String input, float[] cache) {
      super(output, FieldType.FLOAT, input);
      this.cache = cache;
    }

    @Override
    public final DocConsumer producer(LeafReader reader, FieldCollector sink) throws IOException {
      NumericDocValues values = reader.getNormValues(input);
      // Segments without norms for the field return null and produce no values.
      if (values != null) {
        return new SegmentProducer(sink, values, cache);
      }
      return null;
    }
  }

  private static final class SegmentProducer implements DocConsumer {

    private final FieldCollector sink;
    private final int sinkId;
    private final NumericDocValues values;
    private final float[] cache;

    public SegmentProducer(FieldCollector sink, NumericDocValues values, float[] cache) {
      this.sink = sink.sink();
      this.sinkId = sink.sinkId();
      this.values = values;
      this.cache = cache;
    }

    @Override
    public void addDoc(int docId) throws IOException {
      // The norm is narrowed to a byte and masked to 0..255, so for example a stored -1 indexes
      // cache[255] rather than going out of bounds.
      sink.addFloat(sinkId, cache[(byte) values.get(docId) & 0xff]);
    }
  }

  /**
   * Subclasses BM25Similarity only to reach its protected norm decoding.
   */
  private static final class Decoder extends BM25Similarity
  {
    public float decodeFieldLength(long value) {
      return decodeNormValue((byte) value);
    }
  }

}
