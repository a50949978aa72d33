/*
 * Gathers, for a searcher-wide doc id, the child documents reached through the ordinal cursor of
 * its segment, tagged with tableId. One reusable ChildDocumentsCollector is pointed at a fresh
 * LeafDocuments for each call, and OrdinalCursor.collect fills it through addDoc. Since that
 * collector field is shared, calls on one instance must not overlap.
 */
package com.bradato.lucene.search.attributes;

import com.bradato.lucene.search.join.cardinality.JoinDocCursor;
import com.bradato.lucene.util.DocConsumer;
import com.bradato.lucene.util.SegmentOffsets;
import com.bradato.lucene.util.ordinal.OrdinalCursor;
import com.bradato.lucene.util.ordinal.SearcherTerms;

import java.io.IOException;

public final class DirectChildren extends AttributeCollector {
  private final JoinDocCursor cursor;
  private final int limit;
  private final ChildDocumentsCollector collector = new ChildDocumentsCollector();
  private final int tableId;
  private final SegmentOffsets offsets;
  private final OrdinalCursor[] ords;
  
  public DirectChildren(int tableId, SearcherTerms ordinals, JoinDocCursor cursor) throws IOException {
   // Integer.MAX_VALUE as the limit means no cap on children.
   this(tableId, ordinals, cursor, Integer.MAX_VALUE);
  }
  
  public DirectChildren(int tableId, SearcherTerms ordinals, JoinDocCursor cursor, int limit) throws IOException {
    this.cursor = cursor;
    this.limit = limit;
    this.tableId = tableId;
    this.ords = ordinals.cursor();
    this.offsets = ordinals.getOffsets();
  }
  
  @Override
  public ChildDocuments get(int doc) throws IOException {
    try {
      // A fresh list per call keeps each returned result separate from later calls.
      collector.docs = new LeafDocuments(tableId);
      
      final int segmentId = offsets.getSegment(doc);
      int segmentDoc = doc - offsets.getOffset(segmentId);
      ords[segmentId].collect(collector, cursor, segmentDoc, limit);
      // An empty LeafDocuments is returned when no child is found, unlike CollapseChildren, which
      // returns null.
      return collector.docs;
    } finally {
      // Clearing this in finally leaves the collector holding no list after a return or an
      // exception.
      collector.docs = null;
    }
  }
  
  private static final class ChildDocumentsCollector implements DocConsumer {
    private LeafDocuments docs = null;

    @Override
    public void addDoc(int doc) {
      docs.add(doc);
    }
  }
  
}
