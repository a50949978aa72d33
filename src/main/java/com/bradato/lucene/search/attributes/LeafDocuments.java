/*
 * Growable list of doc ids for one table, written to a RowDocumentBuilder either as one child
 * document per id under a parent or as result fields only.
 */
package com.bradato.lucene.search.attributes;

import com.bradato.lucene.search.row.RowDocumentBuilder;
import com.bradato.sdk.search.SearchDocument;

import java.io.IOException;
import java.util.Arrays;

public final class LeafDocuments extends ChildDocuments {
  private final int tableId;
  private int[] docs = null;
  private int size = 0;
  
  public LeafDocuments(int tableId) {
    this.tableId = tableId;
  }
  
  public LeafDocuments(int tableId, int capacity) {
    this.tableId = tableId;
    docs = new int[capacity];
  }
  
  /**
   * The array is made lazily with one slot and grows to size*3/2+1 when full, giving capacities 1,
   * 2, 4, 7, 11; a capacity of 0 grows to 1 on the first add.
   */
  public void add(int doc) {
    if ( docs == null ) {
      docs = new int[1];
    } else if ( docs.length == size ) {
      docs = Arrays.copyOf(docs, size * 3 / 2 + 1);
    }
    docs[size] = doc;
    size++;
  }
  
  @Override
  public void aggregate(RowDocumentBuilder builder) throws IOException {
    for ( int i = 0; i < size; i++ ) {
      builder.addResultFields(tableId, docs[i]);
    }
  }
  
  @Override
  public void getTree(RowDocumentBuilder builder, SearchDocument parent) throws IOException {
    for ( int i = 0; i < size; i++ ) {
      builder.addResultFields(tableId, docs[i]);
      // Each id's fields are added and turned into a child document before the next id, so the
      // parent gets one child per id.
      parent.addChildDocument(builder.createChildDocument());
    }
  }

  
}
