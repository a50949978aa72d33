/*
 * Exposes, as a boolean field, whether each document matched a query. valueOf runs the query once
 * through the searcher's filter docs and keeps one DocIdList per segment; resolve picks the list
 * for the segment's ordinal when a collector exists for the name, and the consumer writes true or
 * false for every document passed to it.
 */
package com.bradato.lucene.document.fields;

import com.bradato.lucene.document.FieldCollector;
import com.bradato.lucene.document.FieldProducer;
import com.bradato.lucene.document.FieldReceiver;
import com.bradato.lucene.search.QuerySearcher;
import com.bradato.lucene.search.filter.FilterDocs;
import com.bradato.lucene.search.query.BradatoQuery;
import com.bradato.lucene.util.DocConsumer;
import com.bradato.lucene.util.DocIdList;

import java.io.IOException;

import org.apache.lucene.index.LeafReaderContext;

public final class FilterDocsProducer implements FieldProducer {

  // The key for this document producer - this should in fact be a field name
  private final String name;
  // The array of segment filters to use when collecting values
  private final DocIdList[] segments;

  private FilterDocsProducer(String name, FilterDocs docs) {
    this.name = name;
    this.segments = docs.docs();
  }

  @Override
  public DocConsumer resolve(LeafReaderContext segment, FieldReceiver dest, int tableId) throws IOException {
    FieldCollector sink = dest.getCollector(name);
    // Segments are indexed by segment.ord, so the list array must cover every leaf the caller
    // resolves against.
    return sink != null ? new FilterDocsConsumer(segments[segment.ord], sink) : null;
  }

  public static FilterDocsProducer valueOf(QuerySearcher searcher, String name, BradatoQuery query) throws IOException {
    return new FilterDocsProducer(name, searcher.getFilterDocs(query));
  }

  /**
   * The actual value consumer
   */
  private final static class FilterDocsConsumer implements DocConsumer {

    private final DocIdList docs;
    private final FieldCollector sink;
    private final int sinkId;

    public FilterDocsConsumer(DocIdList docs, FieldCollector sink) {
      this.docs = docs;
      this.sink = sink.sink();
      this.sinkId = sink.sinkId();
    }

    @Override
    public void addDoc(int doc) throws IOException {
      // Writes a value for every document, false included, unlike the doc-values producers that
      // skip documents lacking a value.
      sink.addBoolean(sinkId, docs.get(doc));
    }
  }

}
