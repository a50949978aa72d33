/*
 * Translates documents from a segment reader to the RTF reader by their InternalId, limited to the
 * RTF segment range of the document's zone. Single lookups search that range from the last segment
 * backwards and stop at the first map holding a live match, so later segments win. The array form
 * walks each source segment's facet list, finds each document's RTF counterpart and adds it to one
 * collector per RTF segment. Depending on the join facet mode these collectors are distinct bit
 * sets or counts, and they are finally turned into DocIdLists.
 */
package com.bradato.lucene.search.rtf;

import com.bradato.lucene.index.CoreReader;
import com.bradato.lucene.util.DocIdBitSet;
import com.bradato.lucene.util.DocIdCardinality;
import com.bradato.lucene.util.DocIdList;
import com.bradato.lucene.util.DocIdListCollector;
import com.bradato.lucene.util.DocumentMap;
import com.bradato.lucene.util.InternalId;
import com.bradato.lucene.util.SegmentDoc;
import com.bradato.lucene.util.resources.Resources;
import com.bradato.sdk.search.JoinFacetMode;

import java.io.IOException;

import org.apache.lucene.search.DocIdSetIterator;
import org.apache.lucene.util.Bits;

/**
 * Contains utility methods related to {@link RealTimeFieldSearcher}.
 */
public final class RealTimeFieldUtils {

  private RealTimeFieldUtils() {}

  /**
   * Find the document in the RTF reader that matches the specified internal id.
   * @return true if found; the location is stored in doc
   */
  public static boolean map(String zone, InternalId internalId, SegmentDoc doc, CoreReader reader)
      throws IOException {
    // Zone segments occupy the half-open range [start, end); for example start 3 and end 6 checks
    // segments 5, 4 and 3 in that order.
    int start = reader.getZoneStartIndex(zone);
    int end = reader.getZoneEndIndex(start);
    for (int segment = end - 1; segment >= start; segment--) {
      DocumentMap docMap = reader.getDocumentMap(segment);
      Bits live = reader.getLiveDocs(segment);
      // Live docs are passed so deleted copies of the id are skipped; on success the map has
      // filled doc.doc and the segment index is added here.
      if (docMap.doc(live, internalId, doc)) {
        doc.segmentId = segment;
        return true;
      }
    }

    return false;
  }

  /**
   * Same backward search as the public overload, but over preloaded maps and live bits so the
   * facet loop makes no per-document reader calls.
   */
  private static boolean map(InternalId iid, SegmentDoc out,
      DocumentMap[] maps, Bits[] liveDocBits, int rangeStart, int rangeEnd)
      throws IOException {
    for (int segment = rangeEnd - 1; segment >= rangeStart; segment--) {
      if (maps[segment].doc(liveDocBits[segment], iid, out)) {
        out.segmentId = segment;
        return true;
      }
    }
    return false;
  }

  private static void map(
      Resources malloc,
      CoreReader segments,
      CoreReader rtf,
      DocIdList[] facets,
      DocIdListCollector[] segmentCollectors)
      throws IOException {
    // One InternalId and one SegmentDoc are reused for every document and overwritten on each
    // lookup.
    final InternalId iid = new InternalId();
    final SegmentDoc doc = new SegmentDoc();
    // Maps and live bits for all RTF segments are fetched once and indexed by RTF segment number,
    // matching rangeStart and rangeEnd.
    final DocumentMap[] maps = rtf.getDocumentMap();
    final Bits[] liveDocBits = rtf.getLiveDocs(0, rtf.size());

    // facets is indexed by segment number in the segments reader; its length bounds the loop.
    for (int segment = 0; segment < facets.length; segment++) {
      DocIdList facet = facets[segment];
      DocIdSetIterator iter = facet.fastIterator();
      // A null iterator means this source segment contributes no facet documents.
      if (iter != null) {
        // The zone of the source segment decides which RTF segment range is searched.
        final String zone = segments.getZone(segment);
        final int rangeStart = rtf.getZoneStartIndex(zone);
        final int rangeEnd = rtf.getZoneEndIndex(rangeStart);
        final DocumentMap m = segments.getDocumentMap(segment);
        for (
            int docId = iter.nextDoc();
            docId != DocIdSetIterator.NO_MORE_DOCS;
            docId = iter.nextDoc()) {
          // Converts the source doc id to its InternalId, the key shared with the RTF maps.
          m.get(docId, iid);
          if (map(iid, doc, maps, liveDocBits, rangeStart, rangeEnd)) {
            // Documents with no live RTF match are dropped; a match adds the source entry's value
            // count to the collector of the RTF segment that holds it.
            segmentCollectors[doc.segmentId].addDoc(
              doc.doc,
              facet.fastNumValues(docId));
          }
        }
      }
    }
  }

  private static DocIdListCollector newCollector(
      Resources malloc,
      int maxDoc,
      JoinFacetMode mode) {
    // DISTINCT records only presence per doc; any other mode uses a cardinality collector.
    return (mode == JoinFacetMode.DISTINCT) ?
      new DocIdBitSet(malloc, maxDoc) :
      new DocIdCardinality(malloc, maxDoc);
  }

  public static DocIdList[] map (
      JoinFacetMode mode,
      Resources malloc,
      CoreReader rtf,
      CoreReader segments,
      DocIdList[] facets) throws IOException {
    // With no RTF segments null is returned, not an empty array, so callers must handle null.
    if (rtf.size() > 0) {
      DocIdListCollector[] list = new DocIdListCollector[rtf.size()];
      for (int i = 0; i < list.length; i++) {
        // Each collector is sized to its RTF segment's maxDoc so local doc ids index it directly.
        list[i] = newCollector(malloc, rtf.maxDoc(i), mode);
      }
      map(malloc, segments, rtf, facets, list);
      DocIdList[] output = new DocIdList[list.length];
      for (int i = 0; i < list.length; i++) {
        output[i] = list[i].getDocIdList();
      }
      return output;
    }
    return null;
  }

}
