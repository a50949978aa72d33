package com.bradato.lucene.document.fields;

import com.bradato.lucene.document.FieldCollector;
import com.bradato.lucene.document.FieldProducer;
import com.bradato.lucene.document.FieldReceiver;
import com.bradato.lucene.schema.FieldType;
import com.bradato.lucene.util.DocConsumer;

import java.io.IOException;

import org.apache.lucene.index.LeafReader;
import org.apache.lucene.index.LeafReaderContext;

/**
 * Abstract base class for field producers that extract values from
 * Lucene DocValues.
 * Subclasses will supply an abstract method that will be called when
 * a DocValue should be extracted from the specified segment.
 */
public abstract class DocValuesProducer implements FieldProducer {

  /**
   * Name of the collector that receives values; input is the index field they are read from.
   */
  private final String output;

  protected final FieldType type;
  protected final String input;

  public DocValuesProducer(String output, FieldType type, String input) {
    this.output = output;
    this.type = type;
    this.input = input;
  }

  @Override
  public final DocConsumer resolve(LeafReaderContext segment, FieldReceiver dest, int tableId) throws IOException {
    // Check if anyone is listening for the field
    FieldCollector sink = dest.getCollector(output);
    // If no one is listening for the field, we don't need to do anything
    return sink != null ? producer(segment.reader(), sink) : null;
  }

  /**
   * Create a producer to pull DocValues out of the specified field.
   * This method will be called after we have determined that there's
   * a field consumer waiting for data, so we must create a {@link DocConsumer}
   * instance in order to collect values from the Lucene index.
   *
   * @param reader The segment reader to extract DocValues from
   * @param sink The destination sink for values extracted
   * @return A producer instance to collect values from the index
   */
  protected abstract DocConsumer producer(LeafReader reader, FieldCollector sink) throws IOException;
}
