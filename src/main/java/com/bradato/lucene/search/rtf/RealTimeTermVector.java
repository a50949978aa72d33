/*
 * Supplies term vectors for a document of the searcher's index by looking up its InternalId in the
 * real-time-field searcher. The latest result is remembered through a weak reference with its
 * segment ordinal and doc id, so a repeat request for the same document reuses it while it has not
 * been collected. close drops that reference.
 */
package com.bradato.lucene.search.rtf;

import com.bradato.lucene.document.cache.TermVectorReader;
import com.bradato.lucene.index.CoreReader;
import com.bradato.lucene.search.QuerySearcher;
import com.bradato.lucene.util.InternalId;
import com.bradato.lucene.util.SegmentDoc;

import java.io.IOException;
import java.lang.ref.WeakReference;

import org.apache.lucene.index.Fields;
import org.apache.lucene.index.LeafReaderContext;

/**
 * A {@link TermVectorReader} that actually fetches data from a
 * {@link RealTimeFieldSearcher}.
 */
public final class RealTimeTermVector extends TermVectorReader {

  private final QuerySearcher searcher;
  private final CoreReader reader;
  private final InternalId internalId;
  private final SegmentDoc segmentDoc;
  private WeakReference<Fields> ref;
  /**
   * -1 means nothing is cached yet, so the first get performs a lookup.
   */
  private int lastDocId;
  private int lastSegmentId;

  /**
   * Constructor.
   */
  public RealTimeTermVector(QuerySearcher searcher) {
    this.internalId = new InternalId();
    this.segmentDoc = new SegmentDoc();
    this.lastDocId = -1;
    this.lastSegmentId = -1;
    this.ref = null;
    this.searcher = searcher;
    this.reader = searcher.getIndexReader();
  }

  @Override
  public Fields get(LeafReaderContext segment, int docId) throws IOException {
    // A matching doc and segment still yields null if the Fields were collected, which falls
    // through to a fresh lookup.
    Fields result =
        docId == lastDocId && segment.ord == lastSegmentId ?
        ref.get() :
        null;
    if (result == null) {
      RealTimeFieldSearcher rts = searcher.getRealTimeFieldSearcher();
      // Without a real-time searcher null is returned and the cached state is left unchanged.
      if (rts != null) {
        // internalId and segmentDoc are instance fields reused on every call, so one instance
        // serves one caller at a time.
        reader.getDocumentMap(segment.ord).get(docId, internalId);
        result = rts.getTermVectors(
          reader.getZone(segment.ord),
          internalId,
          segmentDoc);
        if (ref != null) {
          ref.clear();
        }
        lastDocId = docId;
        lastSegmentId = segment.ord;
        // A null result is stored too, but ref.get() then returns null, so the next call for that
        // document looks it up again.
        ref = new WeakReference<Fields>(result);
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
