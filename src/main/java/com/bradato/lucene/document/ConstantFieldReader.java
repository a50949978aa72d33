/*
 * Producer for the constant pseudo-field named by FIELD_NAME. For each segment it looks up that
 * name's collector in the receiver and returns a consumer that passes the boolean true to it for
 * every document, or null when no collector is registered. One shared instance is used, since the
 * producer holds no state.
 */
package com.bradato.lucene.document;

import com.bradato.lucene.util.DocConsumer;

import java.io.IOException;

import org.apache.lucene.index.LeafReaderContext;

final class ConstantFieldReader implements FieldProducer {

  public static final String FIELD_NAME = ".c";
  
  public static final ConstantFieldReader INSTANCE = new ConstantFieldReader();
  
  private ConstantFieldReader() {};
  
  @Override
  public DocConsumer resolve(LeafReaderContext segment, FieldReceiver dest, int tableId) {
    FieldCollector sink = dest.getCollector(FIELD_NAME);
    return sink != null ? new ConstantDocAccess(sink) : null;
  }

  private static final class ConstantDocAccess implements DocConsumer {
    private final FieldCollector sink;
    private final int sinkId;

    public ConstantDocAccess(FieldCollector sink) {
      // The collector's sink and sink id are fetched once here instead of on every document.
      this.sink = sink.sink();
      this.sinkId = sink.sinkId();
    }

    @Override
    public void addDoc(int doc) throws IOException {
      sink.addBoolean(sinkId, true);
    }
  }  
}
