/*
 * Producer that never supplies a consumer; valueOf substitutes the shared instance for null so
 * callers can resolve without null checks.
 */
package com.bradato.lucene.document;

import com.bradato.lucene.util.DocConsumer;

import org.apache.lucene.index.LeafReaderContext;

public final class NullFieldProducer implements FieldProducer {
  private static final FieldProducer INSTANCE = new NullFieldProducer();

  private NullFieldProducer() {
    ;
  }

  @Override
  public DocConsumer resolve(LeafReaderContext segment, FieldReceiver dest, int tableId) {
    return null;
  }

  public static FieldProducer valueOf(FieldProducer source) {
    return (source != null) ? source : INSTANCE;
  }
}
