package com.bradato.lucene.document.math;

import com.bradato.lucene.document.FieldCollector;
import com.bradato.lucene.document.FieldProducer;
import com.bradato.lucene.document.FieldReceiver;
import com.bradato.lucene.util.DocConsumer;

import java.io.IOException;
import java.util.Random;

import org.apache.lucene.index.LeafReaderContext;

/**
 * Emits one pseudo-random double in [0, 1) per document, reproducible for a given seed.
 */
final class MathRandomReader implements FieldProducer {

  private final String name;
  private final Random random;

  public MathRandomReader(String name, long seed) {
    this.name = name;
    // One Random is shared by every segment this reader resolves, so values depend on the order
    // segments and documents are visited.
    this.random = new Random(seed);
  }

  @Override
  public DocConsumer resolve(LeafReaderContext segment, FieldReceiver dest, int tableId) {
    FieldCollector sink = dest.getCollector(name);
    // Null when the receiver has no collector for this name, meaning the field is not needed and
    // no consumer is created.
    return sink != null ? new MathRandomConsumer(random, sink) : null;
  }

  private static final class MathRandomConsumer implements DocConsumer {

    private final Random random;
    private final FieldCollector sink;
    private final int sinkId;

    public MathRandomConsumer(Random random, FieldCollector sink) {
      this.random = random;
      this.sink = sink.sink();
      this.sinkId = sink.sinkId();
    }

    @Override
    public void addDoc(int doc) throws IOException {
      sink.addDouble(sinkId, random.nextDouble());
    }
  }
}
