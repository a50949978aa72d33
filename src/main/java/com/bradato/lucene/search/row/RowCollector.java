/*
 * Base collector that turns each hit into a row. collect sets the hit as the root document (depth
 * 0) on this sink, then lets the row enumeration seek and flush the row with the hit's score.
 * Document IDs are made global by adding the segment's doc base, which setSegment has to set
 * beforehand.
 */
package com.bradato.lucene.search.row;

import com.bradato.lucene.search.BradatoCollector;
import com.bradato.lucene.search.QuerySearcher;
import com.bradato.lucene.search.attributes.AttributeCollector;

import java.io.IOException;

import org.apache.lucene.index.LeafReaderContext;

/**
 * Provides an Bradato collector interface with row output support.
 */
public abstract class RowCollector extends BradatoCollector implements RowSink {

  protected final RowEnum nodes;
  /**
   * Depth of the enumeration, read once; subclasses size their row arrays from it.
   */
  protected final int maxDepth;
  protected final int localPort;
  protected int docBase;
  

  public RowCollector(QuerySearcher searcher, RowEnum nodes) {
    this.nodes = nodes;
    this.maxDepth = nodes.getDepth();
    this.localPort = searcher.getLocalPort();
  }
  
  @Override
  public void setSegment(LeafReaderContext context) throws IOException {
    this.docBase = context.docBase;
  }


  @Override
  public final void collect(int doc) throws IOException {

    // Doc IDs are made global by adding the segment's doc base.
    int globalDocID = docBase+ doc;

    // The root level must be set before the enumeration seeks, since the flush reads the whole
    // row.
    setRowDoc(0, localPort, globalDocID);
    nodes.seek(localPort, globalDocID);
    nodes.flushRow(scorer.score());
    
  }

  /**
   * Always synchronize
   */
  @Override
  public SyncMode postSearch() throws IOException {
    return SyncMode.SYNC;
  }
  
  /**
   * For a root doc on the local port, children are looked up by doc ID alone; otherwise by port
   * and doc ID.
   */
  protected void setChildren(AttributeCollector attrs, RowDocs row) throws IOException {
    if (row.ports[0] == localPort) {
      row.children = attrs.get(row.docs[0]);
    } else {
      row.children = attrs.get(row.ports[0], row.docs[0]);
    }
  }

}
