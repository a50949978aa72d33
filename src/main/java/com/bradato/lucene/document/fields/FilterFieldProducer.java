package com.bradato.lucene.document.fields;

import com.bradato.lucene.document.FieldProducer;
import com.bradato.lucene.document.FieldReceiver;
import com.bradato.lucene.search.QuerySearcher;
import com.bradato.lucene.search.filter.FilterDocs;
import com.bradato.lucene.search.query.BradatoQuery;
import com.bradato.lucene.util.DocConsumer;
import com.bradato.lucene.util.DocIdBitSet;
import com.bradato.lucene.util.DocIdList;

import java.io.IOException;

import org.apache.lucene.index.LeafReaderContext;

/**
 * Applies a per-segment filter to the values of another field producer
 */
public final class FilterFieldProducer implements FieldProducer {

  // The array of segment filters to use when collecting values
  private final DocIdList[] segments;

  // The producer to delegate work to, after checking filters
  private final FieldProducer reader;

  /**
   * segments must be indexed by segment ord in the same order as the searcher's leaves.
   */
  private FilterFieldProducer(DocIdList[] segments, FieldProducer reader) {
    this.segments = segments;
    this.reader = reader;
  }

  @Override
  public DocConsumer resolve(LeafReaderContext segment, FieldReceiver dest, int tableId) throws IOException {
    // Select the docid set for this segment
    DocIdList docs = segments[segment.ord];

    // Only continue if the set is not empty
    if(docs.size() > 0) {

      // Select the delegate values producer that we are wrapping, hopefully it returned something
      DocConsumer values = reader.resolve(segment, dest, tableId);
      if (values != null) {
        // If it is a bitset, use direct access
        if (docs instanceof DocIdBitSet) {
          // Bitset filters are read through the raw word array to skip the per-document get call.
          return new BitSetFilter((DocIdBitSet) docs, values);
        }
        return new SegmentFilter(docs, values);
      }
    }
    return null;
  }

  /**
   * The generic segment filter - delegates to an underlying {@link DocIdList}
   * to determine filter membership.
   */
  private final static class SegmentFilter implements DocConsumer {

    private final DocIdList filter;
    private final DocConsumer reader;

    public SegmentFilter(DocIdList filter, DocConsumer reader) {
      this.filter = filter;
      this.reader = reader;
    }

    @Override
    public void addDoc(int doc) throws IOException {
      if (filter.get(doc)) { reader.addDoc(doc); }
    }
  }

  /**
   * The bitset implementation of the segment filter
   */
  private final static class BitSetFilter implements DocConsumer {

    private final long[] bits;
    private final DocConsumer reader;

    public BitSetFilter(DocIdBitSet filter, DocConsumer reader) {
      this.bits = filter.getBits().getBits();
      this.reader = reader;
    }

    @Override
    public void addDoc(int doc) throws IOException {
      // doc >> 6 picks the 64-bit word; Java shifts a long by doc mod 64, so doc 70 tests bit 6 of
      // word 1.
      if ((bits[doc >> 6] & (1L << doc)) != 0) {
        reader.addDoc(doc);
      }
    }
  }

  /**
   * Wraps any producer so only documents matching the query pass their values on.
   */
  public static FieldProducer valueOf(QuerySearcher searcher, FieldProducer reader, BradatoQuery query) throws IOException {
    FilterDocs docs = searcher.getFilterDocs(query);
    DocIdList[] segments = docs.docs();
    return new FilterFieldProducer(segments, reader);
  }

}
