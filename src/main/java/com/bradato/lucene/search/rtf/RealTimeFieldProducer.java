/*
 * Wraps a field producer so that values for a main index segment are taken from the segments of
 * the realtime field index that belong to the same zone. apply decides whether to wrap at all.
 * resolve asks the wrapped producer for a consumer on each realtime segment of the zone. The
 * consumer it returns maps each main index document through its internal id to the first matching
 * realtime segment and forwards that segment's document number.
 */
package com.bradato.lucene.search.rtf;

import com.bradato.lucene.document.DocumentBuilder;
import com.bradato.lucene.document.FieldProducer;
import com.bradato.lucene.document.FieldReceiver;
import com.bradato.lucene.index.CoreReader;
import com.bradato.lucene.index.ZoneReader;
import com.bradato.lucene.schema.FieldDef;
import com.bradato.lucene.util.DocConsumer;
import com.bradato.lucene.util.DocumentMap;
import com.bradato.lucene.util.InternalId;
import com.bradato.lucene.util.SegmentDoc;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.util.Bits;

/**
 * Resolve Segments for a realtime field cache
 * 
 */
public final class RealTimeFieldProducer implements FieldProducer {
	
  private final SegmentDoc rtdoc;
  private final InternalId internalId;

  /**
   * Wrapped producer; resolve calls it on realtime segments, never on the main segment.
   */
  private final FieldProducer field;

  private final CoreReader reader;
  private final CoreReader rtf;

  public RealTimeFieldProducer(final FieldProducer field, final CoreReader reader, final CoreReader rtf) {
    this.rtdoc = new SegmentDoc();
    this.internalId = new InternalId();
    this.reader = reader;
    this.rtf = rtf;
    this.field = field;
  }

  /**
   * Returns the input unchanged when the field is null or not realtime, returns a wrapper when the
   * field is realtime and a realtime searcher exists, and returns null when the index has no
   * segments or when the field is realtime but no realtime searcher exists.
   */
  public static FieldProducer apply(final DocumentBuilder context, final FieldDef field, final FieldProducer input) throws IOException {
    final CoreReader reader = context.getIndexReader();
    if (reader.size() > 0) {
      // If the field is not real time then return the producer without wrapping it
      if (field != null && field.isRealTime()) {
        final RealTimeFieldSearcher rtf = context.getSearcher().getRealTimeFieldSearcher();
        if (rtf != null) {
          return new RealTimeFieldProducer(input, reader, rtf.getIndexReader());
        }
        
      } else return input;
    }
    return null;
  }
  
  @Override
  public DocConsumer resolve(final LeafReaderContext segment, final FieldReceiver dest, final int tableId) throws IOException {
    final DocumentMap source = reader.getDocumentMap(segment.ord);
    
    // The segment's zone selects a range of realtime segments, with endIndex exclusive as the loop
    // below shows.
    final int startIndex = rtf.getZoneStartIndex(ZoneReader.getZone(segment));
    final int endIndex = rtf.getZoneEndIndex(startIndex);
    
    final List<DocumentMap> destMap = new ArrayList<DocumentMap>();
    final List<DocConsumer> segments = new ArrayList<DocConsumer>();
    final List<Bits> liveDocs = new ArrayList<Bits>(); 
    
    DocConsumer value;
    // Walks the range from the highest index down, so the consumer tries higher-indexed segments
    // first; segments for which the wrapped producer returns null are skipped, and the three lists
    // stay aligned by position.
    for(int i = endIndex - 1; i >= startIndex; --i) {
      value = this.field.resolve(rtf.getSegment(i), dest, tableId);
      if (value != null) {
        destMap.add(rtf.getDocumentMap(i));
        liveDocs.add(rtf.getLiveDocs(i));
        segments.add(value);
      }
    }
    
    // Null when no realtime segment yielded a consumer.
    if (destMap.size() > 0) {
      return new RealTimeFieldConsumer(source, destMap, liveDocs, segments);
    }
    
    return null;  
   }
  
  /**
   * The three arrays are parallel: entry i holds the document map, the live docs and the consumer
   * of one realtime segment.
   */
  private static final class RealTimeFieldConsumer implements DocConsumer {
    private final DocumentMap source;
    private final DocumentMap[] dest;
    private final DocConsumer[] segments;
    private final Bits[] liveDocs;
    
    private final SegmentDoc rtdoc = new SegmentDoc();
    private final InternalId internalId = new InternalId();
    
    public RealTimeFieldConsumer(final DocumentMap source, final List<DocumentMap> dest, final List<Bits> liveDocs, final List<DocConsumer> segments) {
      super();
      this.source = source;
      this.dest = dest.toArray(new DocumentMap[dest.size()]);
      this.segments = segments.toArray(new DocConsumer[segments.size()]);
      this.liveDocs = liveDocs.toArray(new Bits[liveDocs.size()]);
    }

    @Override
    public void addDoc(final int doc) throws IOException {
      // Finds the internal id of the main index document; internalId and rtdoc are reused for
      // every call.
      this.source.get(doc, this.internalId);
      for(int i = 0; i < this.dest.length; ++i) {
        // The first segment whose map finds a live document with this id receives it, and return
        // ensures each document is forwarded at most once; a document found in none is dropped.
        if (this.dest[i].doc(this.liveDocs[i], this.internalId, this.rtdoc)) {
          this.segments[i].addDoc(this.rtdoc.doc);
          return;
        }
      }

    }
    
  }

}
