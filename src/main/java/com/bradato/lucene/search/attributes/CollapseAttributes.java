/*
 * Fills collapse keys for search results. Each searcher-wide doc id is mapped to its segment, its
 * first ordinal in the key field is decoded through a field codec into a sort string, and when a
 * sort is given the document's encoded sort value is stored beside the key.
 */
package com.bradato.lucene.search.attributes;

import com.bradato.lucene.document.cache.CacheField;
import com.bradato.lucene.search.SearchDocs;
import com.bradato.lucene.search.sort.DocumentSort;
import com.bradato.lucene.util.SegmentOffsets;
import com.bradato.lucene.util.ordinal.OrdinalCursor;
import com.bradato.lucene.util.ordinal.SearcherTerms;

import java.io.IOException;

public final class CollapseAttributes {
  private final DocumentSort sort;
  private final SegmentOffsets offsets;
  private final OrdinalCursor[] ords;
  private final CacheField codec;
  
  public CollapseAttributes(SearcherTerms keys) throws IOException {
    this(keys, null);
  }
  
  public CollapseAttributes(SearcherTerms keys, DocumentSort sort) throws IOException {
    ords = keys.cursor();
    offsets = keys.getOffsets();
    this.sort = sort;
    // A scratch field of the key field's type is reused to decode each term.
    this.codec = keys.getFieldDef().getType().newField("");
  }
  
  private String getCollapseKey(int doc) throws IOException {
    // doc is searcher-wide; with a segment offset of 100, doc 105 becomes segment doc 5.
    final int segmentId = offsets.getSegment(doc);
    int segmentDoc = doc - offsets.getOffset(segmentId);
    // Only the first ordinal is used; ordinal 0 (no value) or a failed getTerm gives a null key.
    int ord = ords[segmentId].seekDocument(segmentDoc);
    if ( ord != 0 && ords[segmentId].getTerm(ord, codec) ) {
      return codec.sortValue();
    } else {
      return null;
    }
  }
  
  public void annotate(SearchDocs docs) throws IOException {
    final int size = docs.size();
    String[] collapseKeys = docs.enableCollapseKeys();
    if ( sort != null ) {
      String[] collapseSorts = docs.enableCollapseSort(sort.isDescending());
      for ( int i = 0; i < size; i++ ) {
        int doc = docs.doc(i);
        String key = getCollapseKey(doc);
        // A document without a key leaves its slot untouched, and in the sorted loop no sort value
        // is written for it either.
        if ( key != null ) {
          collapseKeys[i] = key;
          collapseSorts[i] = sort.encode(doc);
        }
      }
    } else {
      for ( int i = 0; i < size; i++ ) {
        int doc = docs.doc(i);
        String key = getCollapseKey(doc);
        if ( key != null ) {
          collapseKeys[i] = key;
        }
      }
    }
  }
  
}
