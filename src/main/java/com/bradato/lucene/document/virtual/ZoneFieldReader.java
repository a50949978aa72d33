/*
 * Writes the name of the zone a segment belongs to into a string field for each document from that
 * segment. resolve looks up the zone once per segment through ZoneReader.getZone. It returns a
 * consumer that adds that same string on every addDoc call, or null when the receiver has no
 * collector for this field.
 */
package com.bradato.lucene.document.virtual;

import com.bradato.lucene.document.FieldCollector;
import com.bradato.lucene.document.FieldProducer;
import com.bradato.lucene.document.FieldReceiver;
import com.bradato.lucene.index.ZoneReader;
import com.bradato.lucene.util.DocConsumer;

import java.io.IOException;

import org.apache.lucene.index.LeafReaderContext;

/**
 * Read zone names
 */
final class ZoneFieldReader implements FieldProducer {

  private final String name;
  private final String[] zones;

  public ZoneFieldReader(String name, String[] zones) {
    this.name = name;
    this.zones = zones;
  }

  public DocConsumer resolve(LeafReaderContext segment, FieldReceiver dest, int tableId) throws IOException {
    FieldCollector sink = dest.getCollector(name);
    // The zone name is resolved once here, so per-document work is only a string add to the sink.
    return sink != null ? new ZoneNameAccess(ZoneReader.getZone(segment), sink) : null;
  }

  private final static class ZoneNameAccess implements DocConsumer {
    private final String zoneName;
    private final FieldCollector sink;
    private final int sinkId;

    public ZoneNameAccess(String zoneName, FieldCollector sink) {
      this.zoneName = zoneName;
      // The sink and slot id are cached per segment, so addDoc does no lookups.
      this.sink = sink.sink();
      this.sinkId = sink.sinkId();
    }

    public void addDoc(int doc) throws IOException {
      sink.addString(sinkId, zoneName);
    }
  }
}
