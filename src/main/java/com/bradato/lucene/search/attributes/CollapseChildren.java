/*
 * Supplies up to limit children for each result. The document's first join-key ordinal picks a
 * group in the JoinDocCursor, which is sorted by the given order before that group is read, and
 * the children are tagged with table id 0.
 */
package com.bradato.lucene.search.attributes;

import com.bradato.lucene.search.join.cardinality.JoinDocCursor;
import com.bradato.lucene.search.sort.DocumentSort;
import com.bradato.lucene.util.SegmentOffsets;
import com.bradato.lucene.util.ordinal.OrdinalCursor;
import com.bradato.lucene.util.ordinal.SearcherTerms;

import java.io.IOException;

public class CollapseChildren extends AttributeCollector {
  protected final DocumentSort order;
  protected final JoinDocCursor cursor;
  protected final int limit;
  private final SegmentOffsets offsets;
  private final OrdinalCursor[] ords;
  
  public CollapseChildren(DocumentSort order, SearcherTerms keys, JoinDocCursor cursor, int limit) throws IOException {
    this.cursor = cursor;
    this.order = order;
    this.limit = limit;
    
    this.offsets = keys.getOffsets();
    this.ords = keys.cursor();
  }
  
  protected int getKey(int doc) throws IOException {
    final int segmentId = offsets.getSegment(doc);
    final int segmentDoc = doc - offsets.getOffset(segmentId);
    // Returns the first ordinal in the segment, or 0 when the document has none.
    return ords[segmentId].seekDocument(segmentDoc);
  }
  
  @Override
  public ChildDocuments get(int doc) throws IOException {
    int key = getKey(doc);
    if ( key != 0 ) {
      // sort runs before seek on every call, so the cursor is ordered for this key before reading
      // starts.
      cursor.sort(order, key);
      int d = cursor.seek(key);
      // Integer.MAX_VALUE marks that the cursor holds no (more) documents.
      if ( d != Integer.MAX_VALUE ) {
        LeafDocuments docs = new LeafDocuments(0);
        int count = 0;
        do {
          docs.add(d);
          count++;
          d = cursor.next();
        } while (d != Integer.MAX_VALUE && count < limit);
        return docs;
      }
    }
    return null;
  }

}
