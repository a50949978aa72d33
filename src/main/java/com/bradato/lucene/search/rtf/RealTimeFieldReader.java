/*
 * Loads a main index document's fields from the realtime field index and keeps the most recent
 * result. get maps the segment's document to an internal id, then has the realtime searcher visit
 * that document in the segment's zone, with a FieldVisitor built from the schema and acceptor
 * collecting the fields. The last segment ord and doc id are remembered alongside a
 * DocumentReference, so repeated requests for the same document reuse it. close clears that
 * reference.
 */
package com.bradato.lucene.search.rtf;

import com.bradato.lucene.document.cache.CacheDocument;
import com.bradato.lucene.document.cache.DocumentReference;
import com.bradato.lucene.document.cache.FieldAcceptor;
import com.bradato.lucene.document.cache.FieldReader;
import com.bradato.lucene.document.cache.FieldVisitor;
import com.bradato.lucene.index.CoreReader;
import com.bradato.lucene.search.QuerySearcher;
import com.bradato.lucene.util.InternalId;
import com.bradato.lucene.util.SegmentDoc;

import java.io.IOException;

import org.apache.lucene.index.LeafReaderContext;

/**
 * Resolve Field Values for a realtime field cache
 * 
 */
public final class RealTimeFieldReader extends FieldReader {
  
  private final QuerySearcher searcher;
  private final CoreReader reader; 
  
  private final InternalId internalId;
  private final SegmentDoc segmentDoc;
  
  /**
   * Key of the document held by ref; the -1 start values mean the first call always loads.
   */
  private int lastDocId = -1;
  private int lastSegmentId = -1;
  private DocumentReference ref = null;
  
  public RealTimeFieldReader(final QuerySearcher searcher, final FieldAcceptor acceptor) {
    super(acceptor);
    this.internalId = new InternalId();
    this.segmentDoc = new SegmentDoc();
    this.searcher = searcher;
    this.reader = searcher.getIndexReader(); 
  }

  @Override
  public CacheDocument get(final LeafReaderContext segment, final int docId) throws IOException {
    // A hit needs both the doc id and the segment ord to match; a null from ref.get() counts as a
    // miss and forces a reload.
    CacheDocument result = (docId == lastDocId && segment.ord == lastSegmentId) ? this.ref.get() : null;
    
    if (result == null) {
      final RealTimeFieldSearcher rts = searcher.getRealTimeFieldSearcher();
      // Without a realtime searcher nothing is loaded, null is returned and the cached entry stays
      // as it was.
      if (rts != null) {
        
        // Load documents from the realtime fields index
        this.reader.getDocumentMap(segment.ord).get(docId, this.internalId);
        final FieldVisitor visitor = new FieldVisitor(searcher.getIndexSchema(), acceptor);
        rts.document(reader.getZone(segment.ord), this.internalId, this.segmentDoc, visitor);
        result = visitor.doc();

        // Clears the previous reference before it is replaced by the new document.
        if (ref != null) {
          ref.clear();
        }
        
        lastDocId = docId;
        lastSegmentId = segment.ord;
        ref = new DocumentReference(result);
      }
    }
    
    return result;
  }

  @Override
  public void close() {
    if (ref != null) {
      ref.clear();
      ref = null;
    }
  }

}
