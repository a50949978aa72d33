package com.bradato.lucene.document.fields;

import com.bradato.lucene.document.FieldCollector;
import com.bradato.lucene.document.FieldProducer;
import com.bradato.lucene.document.FieldReceiver;
import com.bradato.lucene.document.cache.CacheField;
import com.bradato.lucene.index.CoreReader;
import com.bradato.lucene.schema.FieldType;
import com.bradato.lucene.util.DocConsumer;
import com.bradato.lucene.util.ordinal.DocTerms;
import com.bradato.lucene.util.ordinal.OrdinalCursor;

import java.io.IOException;

import org.apache.lucene.index.LeafReaderContext;

/**
 * Provides access to values from an existing field cache, collecting them
 * into a sink as needed during document processing.  This class uses an {@link OrdinalCursor}
 * and an {@link CacheField} to retrieve values and forward them along to the sink.
 */
public final class CachedFieldProducer implements FieldProducer {

  // Array of cached terms - one for each segment
  private final DocTerms[] cache;
  /**
   * One cursor per segment, indexed by the segment's ord, so the cache array order must match the
   * reader's leaf order.
   */
  private final OrdinalCursor[] cursor;

  // The field to write cached values into
  private final CacheField field;

  public CachedFieldProducer(CoreReader reader, FieldType type, String name, DocTerms[] cache) throws IOException {
    this.cache = cache;
    this.field = type.newField(name);

    // Create a new cursor for each segment
    cursor = new OrdinalCursor[cache.length];
    // Cursors are built once here and reused by every resolve call for that segment.
    for(int i=0; i<cursor.length; i++) {
      cursor[i] = cache[i].cursor();
    }
  }

  @Override
  public DocConsumer resolve(LeafReaderContext segment, FieldReceiver dest, int tableId) {

    // Check for the destination field collector for this reader -
    // if there's nobody consuming then no action is required
    FieldCollector sink = dest.getCollector(field.name());
    // With no collector for this field name the segment needs no work, so null is returned.
    if(sink != null) {

      // Get the ordinal cursor for this segment, created in the constructor
      OrdinalCursor ords = cursor[segment.ord];

      // If there's any cache resolution for this reader, then
      // we can make use of it, for all values
      if(ords.getValueCount() > 0) {
        return new CachedFieldConsumer(field, ords, sink);
      }
    }
    return null;
  }

  private final static class CachedFieldConsumer implements DocConsumer {

    // Decoding field
    private final CacheField field;
    // The cursor used to obtain values
    private final OrdinalCursor cursor;

    // The target sink to collect the field into
    private final FieldCollector sink;
    private final int sinkId;

    public CachedFieldConsumer(CacheField field, OrdinalCursor cursor, FieldCollector sink) {
      this.field = field;
      this.cursor = cursor;
      this.sink = sink.sink();
      this.sinkId = sink.sinkId();
    }

    @Override
    public void addDoc(int doc) throws IOException {
      // An ordinal of zero ends the document's values
      for(int ord=cursor.seekDocument(doc); ord != 0;) {
        // Check if the cursor is able to provide values
        if(cursor.getTerm(ord, field)) {
          // Detected a value, inject it into the sink
          field.collect(sink, sinkId);
        }
        ord = cursor.nextOrd();
      }
    }
  }

}
