/*
 * Collects facet-hit document ids by splitting global doc ids into one collector per index
 * segment. The constructor sizes each segment's collector from SegmentOffsets, addDoc turns a
 * global id into a segment and a local id, and getDocs gathers each segment's doc list into an
 * array indexed by segment.
 */
package com.bradato.lucene.search;

import com.bradato.lucene.util.DocConsumer;
import com.bradato.lucene.util.DocIdBitSet;
import com.bradato.lucene.util.DocIdCardinality;
import com.bradato.lucene.util.DocIdList;
import com.bradato.lucene.util.DocIdListCollector;
import com.bradato.lucene.util.SegmentOffsets;
import com.bradato.lucene.util.resources.Resources;
import com.bradato.sdk.search.JoinFacetMode;

import java.io.IOException;

/**
 * A set of documents which are considered facet hits.
 * 
 */
public class FacetHits implements DocConsumer {
  /**
   * One collector per segment, indexed the same way as the segments in offsets.
   */
  final DocIdListCollector[] segments;
  final SegmentOffsets offsets;

  public FacetHits(final Resources malloc, final JoinFacetMode mode, final SegmentOffsets offsets) {
    this.offsets = offsets;
    segments = new DocIdListCollector[offsets.size()];
    for (int i = 0; i < segments.length; ++i) {
      // DISTINCT mode uses a bit set per segment; every other mode uses the cardinality collector.
      // Both are sized to the segment's maxDoc.
      if (mode == JoinFacetMode.DISTINCT) {
        segments[i] = new DocIdBitSet(malloc, offsets.maxDoc(i));
      } else {
        segments[i] = new DocIdCardinality(malloc, offsets.maxDoc(i));
      }
    }
  }

  public DocIdListCollector getSegment(final int i) {
    return segments[i];
  }

  @Override
  public void addDoc(int doc) throws IOException {
    // The global id is made local by subtracting the segment's start offset: if segment 1 starts
    // at 100, doc 130 is stored as 30 in segment 1.
    int segmentId = offsets.getSegment(doc);
    segments[segmentId].addDoc(doc - offsets.getOffset(segmentId));
  }

  public DocIdList[] getDocs() {
    DocIdList[] docs = new DocIdList[segments.length];
    for (int i = 0; i < segments.length; ++i) {
      docs[i] = segments[i].getDocIdList();
    }
    return docs;
  }
}
