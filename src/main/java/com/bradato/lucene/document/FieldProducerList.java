/*
 * Lets several producers act as one. add drops nulls, and optimize collapses the list to null or
 * to its sole member before use. resolve asks each producer for a consumer on the same segment,
 * receiver and table id. It then returns null, the single consumer, or a DocConsumerList that
 * forwards each doc to all of them in producer order.
 */
package com.bradato.lucene.document;

import com.bradato.lucene.util.DocConsumer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.index.LeafReaderContext;

public final class FieldProducerList implements FieldProducer {
  private final List<FieldProducer> producers = new ArrayList<FieldProducer>();

  public int size() {
    return producers.size();
  }

  /**
   * Dropping nulls here keeps size and optimize counting only real producers.
   */
  public void add(FieldProducer value) {
    if (value != null) {
      producers.add(value);
    }
  }

  /**
   * Returns the optimal field producer by eliminating nulls and lists of one.
   * @return the optimal field producer
   */
  public FieldProducer optimize() {
    if (producers.size() == 0) {
      return null;
    }
    else if (producers.size() == 1) {
      return producers.get(0);
    }
    else {
      return this;
    }
  }

  @Override
  public DocConsumer resolve(LeafReaderContext segment, FieldReceiver dest, int tableId) throws IOException {
    int count = 0;
    // Sized for the case where every producer returns a consumer; count tracks the filled prefix.
    DocConsumer[] result = new DocConsumer[producers.size()];
    for (FieldProducer producer : producers) {
      DocConsumer consumer = producer.resolve(segment, dest, tableId);
      if (consumer != null) {
        result[count] = consumer;
        ++count;
      }
    }
    // Producers returning null are skipped, so null comes back only when none supplied a consumer.
    if (count == 0) {
      return null;
    }
    else if (count == 1) {
      return result[0];
    }
    else {
      return new DocConsumerList(result, count);
    }
  }

  /**
   * A list of doc consumer instances.
   */
  private static final class DocConsumerList implements DocConsumer {
    private final DocConsumer[] consumers;
    private final int count;

    public DocConsumerList(final DocConsumer[] consumers, final int count) {
      this.consumers = consumers;
      this.count = count;
    }

    @Override
    public void addDoc(int doc) throws IOException {
      // Only the first count slots are used; the rest of the array may hold nulls.
      for (int i = 0; i < count; ++i) {
        consumers[i].addDoc(doc);
      }
    }
  }
}
