package com.bradato.lucene.document;

import com.bradato.lucene.util.DocConsumer;

import java.io.IOException;

import org.apache.lucene.index.LeafReaderContext;

/**
 * Produces per-segment doc consumers that push field values into a receiver.
 */
public interface FieldProducer {

  /**
   * Create a DocConsumer for the specified segment and field receiver.
   *
   * @param segment the segment to read from.
   * @param dest The field receiver to send field values to.
   * @param tableId the table id used to uniquely identify this table
   *
   * @return A DocConsumer instance which as added to this field receiver,
   *   otherwise, null if the callers need is being satisfied in another way.
   *
   * @throws IOException
   */
  DocConsumer resolve(LeafReaderContext segment, FieldReceiver dest, int tableId) throws IOException;
}
