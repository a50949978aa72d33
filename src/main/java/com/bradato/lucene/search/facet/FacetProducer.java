/*
 * Produces facet responses for a query's facet requests, in request order. A response is taken
 * from the search results when already computed there; otherwise a FacetBuilder is filled from the
 * matched document lists. Filter-based requests run each named query against those documents and
 * count hits, while field requests facet either the main index or the real-time field index. The
 * mapping of matched documents into the real-time index is built on first use and reused by later
 * requests on the same producer.
 */
package com.bradato.lucene.search.facet;

import com.bradato.lucene.index.CoreReader;
import com.bradato.lucene.schema.FieldDef;
import com.bradato.lucene.search.QuerySearcher;
import com.bradato.lucene.search.SearchDocs;
import com.bradato.lucene.search.bool.ConjunctionBuilder;
import com.bradato.lucene.search.query.BradatoQuery;
import com.bradato.lucene.search.query.BradatoWeight;
import com.bradato.lucene.search.query.DocIdListQuery;
import com.bradato.lucene.search.rtf.RealTimeFieldSearcher;
import com.bradato.lucene.search.rtf.RealTimeFieldUtils;
import com.bradato.lucene.util.DocIdList;
import com.bradato.sdk.search.QueryRequest;
import com.bradato.sdk.search.facet.FacetRequest;
import com.bradato.sdk.search.facet.FacetResponse;
import com.bradato.sdk.search.facet.FilterBasedFacetRequest;
import com.bradato.sdk.search.facet.QueryFacetBucket;
import com.bradato.sdk.search.facet.SchemaFacetRequest;
import com.bradato.sdk.search.query.Query;

import java.io.IOException;
import java.util.Map;

import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.search.BulkScorer;
import org.apache.lucene.search.LeafCollector;
import org.apache.lucene.search.Scorer;

public final class FacetProducer {

  private final static FacetRequest[] EMPTY_FACET_REQUESTS = new FacetRequest[0];
  
  private final QuerySearcher searcher;
  private final QueryRequest request;
  private final FacetRequest[] facets;
  /**
   * Stays null if the mapping produced nothing, so it is attempted again on the next real-time
   * facet.
   */
  private DocIdList[] rtFilter = null;
  private final boolean segmented;
  
  public FacetProducer(QuerySearcher searcher, QueryRequest request, boolean segmented) throws IOException {
    this.searcher = searcher;
    this.segmented = segmented;
    this.request = request;
    this.facets = request.getFacets().toArray(EMPTY_FACET_REQUESTS);
  }

  public int size() {
    return facets.length;
  }
  
  public FacetResponse[] facet(SearchDocs docs) throws IOException {
    
    FacetResponse[] response = new FacetResponse[this.facets.length];


    // When the results carry no document lists, each uncomputed request still gets a response from
    // its untouched builder.
    DocIdList[] bits = docs.getDocIdList();

    int i = 0;
    for(FacetRequest f : facets) {
      response[i] = docs.getFacet(f.getName());
      if ( response[i] == null ) {
        String field = f.getField();
        FacetBuilder facet = searcher.getFacetBuilder(f,segmented);
        
        if ( bits != null ) {
          if ( f instanceof FilterBasedFacetRequest) {
            facet((FilterBasedFacetRequest) f, bits, facet);
          } else if ( f instanceof SchemaFacetRequest) {
            SchemaFacetRequest schemaFacet = (SchemaFacetRequest)f;
            FieldDef info = searcher.getFieldInfo(field);
            if ( schemaFacet.isRealTimeFields()) {
              facetRealTime(info,bits, facet);
            } else {
              info.facet(searcher.getResources(), searcher.getIndexReader(), bits, facet);
            }
          } else {
            // Requests that are neither filter-based nor schema requests pick the index by whether
            // the field itself is real-time.
            FieldDef info = searcher.getFieldInfo(field);
            if ( info.isRealTime() ) {
              facetRealTime(info,bits, facet);
            } else {
              info.facet(searcher.getResources(), searcher.getIndexReader(), bits, facet);
            }
          }
          
        }
        response[i] = facet.toFacetResponse();
      }
      i++;
    } 
    
    
    return response;
  }
  
  private void facetRealTime(FieldDef info, DocIdList[] docs, FacetBuilder facet) throws IOException {
    final RealTimeFieldSearcher rtSearcher = searcher.getRealTimeFieldSearcher();
    final CoreReader rtIndex = rtSearcher.getIndexReader();
    if ( rtFilter == null ) {
      rtFilter = RealTimeFieldUtils.map(searcher.getFacetMode(), searcher.getResources(), rtIndex, searcher.getIndexReader(), docs);
    }
    if ( rtFilter != null ) {
      info.facet(searcher.getResources(), rtIndex, rtFilter, facet);
    }
  }
  
  /**
   * Counts every live match of the query across all segments by running one bulk scorer per
   * segment; segments where bulkScorer returns null add nothing.
   */
  private long numDocs(BradatoQuery query) throws IOException {
    // execute query.
    Counter counter = new Counter();
    BradatoWeight weight = searcher.createNormalizedWeight(query,false);
    
    CoreReader reader = searcher.getIndexReader();
    

    for(int segmentId = 0; segmentId < reader.size(); segmentId++) {
      LeafReaderContext segment = reader.getSegment(segmentId);
      BulkScorer scorer = weight.bulkScorer(segment, reader.getLiveDocs(segmentId));
      if ( scorer != null ) {
        scorer.score(counter);
      }
    }
    return counter.count;
  }

  /**
   * Collector that only counts hits and ignores scores.
   */
  private static final class Counter implements LeafCollector {
    private long count = 0;
    public void setScorer(Scorer scorer) { }
    @Override
    public final void collect(int doc) {
      count++;
    }
  }
  
    
  private void facet(FilterBasedFacetRequest request, DocIdList[] docs, FacetBuilder facet) throws IOException {
    CoreReader reader = searcher.getIndexReader();
    reader.getSegments();

    int cutoff = facet.getCutoff();
    int ordinal = 0;
    long totalCount = 0;
    for(Map.Entry<String,Query> entry : request) {
      // Each entry becomes a conjunction of the matched documents and the entry's query as a
      // filter, so the count is their overlap.
      ConjunctionBuilder query = new ConjunctionBuilder();
      query.add(new DocIdListQuery(docs));
      query.addQueryFilter(searcher.convert(entry.getValue()));
  
      long count = numDocs(query.getQuery());
      totalCount+= count;
      // totalCount includes every entry, while a bucket is added only above the cutoff. The
      // ordinal still advances for skipped entries, so with cutoff 0 and counts 5, 0 and 3, the
      // buckets have ordinals 0 and 2 and the total is 8.
      if ( count > cutoff ) {
        facet.add(new QueryFacetBucket(entry.getKey(),entry.getValue(),count,ordinal));
      }
      ordinal++;
    }
    facet.setTotalCount(totalCount);
  
  }

  
}
