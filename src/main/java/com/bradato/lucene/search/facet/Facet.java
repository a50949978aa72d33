/*
 * Base class for facet sources: a subclass supplies a FacetEnum over filtered documents, and
 * facet() sends each request down the range, date or plain term path. Range support is opt-in
 * through supportsRange; the index hooks throw until a subclass overrides them.
 */
package com.bradato.lucene.search.facet;

import com.bradato.lucene.search.facet.date.DateFacetBuckets;
import com.bradato.lucene.search.facet.date.DateFacetBuilder;
import com.bradato.lucene.util.DocIdList;
import com.bradato.sdk.search.facet.DateFacetRequest;
import com.bradato.sdk.search.facet.FacetRange;
import com.bradato.sdk.search.facet.FacetRequest;
import com.bradato.sdk.search.facet.FacetStatistics;
import com.bradato.sdk.search.facet.RangeFacetBucket;
import com.bradato.sdk.search.facet.RangeFacetRequest;
import com.bradato.util.DateUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.TimeZone;

public abstract class Facet {

  /**
   * Milliseconds in one day: 24 × 60 × 60 × 1000.
   */
  private static final long DAY_RESOLUTION = 86400000;

  public abstract int maxDoc();
  
  protected boolean supportsRange() {
    return false;
  }
  
  public abstract long dateResolution();

  protected int getStartIndex(FacetRange range) {
    throw new UnsupportedOperationException("Range Facets Not Supported");
  }

  protected int getEndIndex(FacetRange range, int startIndex) {
    throw new UnsupportedOperationException("Range Facets Not Supported");
  }

  public final FacetEnum terms(DocIdList[] filter) throws IOException {
    return terms(new FacetRequest("<internal>"),filter);
  }

  public abstract FacetEnum terms(FacetRequest request, DocIdList... filter) throws IOException;

  /**
   * Terms whose value count falls outside minTermFreq through maxTermFreq are skipped; the rest
   * feed the statistics and the term and frequency totals.
   */
  public final FacetInfo getStatistics(DocIdList[] filter, int docFreq, long minTermFreq, long maxTermFreq) throws IOException {
    FacetEnum terms = terms(filter);

    int totalTerms = 0;
    long totalFreq = 0;

    long c;
    
    while((terms.next())) {
      c = terms.numValues;
      if (c < minTermFreq)
        continue;
      if (c > maxTermFreq)
        continue;

      terms.addStatistics();
      
      totalFreq += c;
      totalTerms++;
    }
    
    FacetInfo stats = new FacetInfo(docFreq, totalTerms, totalFreq);
    
    FacetStatistics rstats = terms.getStatistics();
    if(rstats!=null) {
      stats.minTerm = rstats.getMin();
      stats.maxTerm = rstats.getMax();
    }
    
    return stats;
  }


  /**
   * Generates a facet result from this facet, saving the resulting buckets into the response.
   *
   * @param response Response to add buckets to.
   * @param filter The filtered documents.
   */
  public final void facet(FacetBuilder response, DocIdList[] filter) throws IOException {
    FacetEnum terms = terms(response.request, filter);

    if (terms != null) {
      // A range request on a facet without range support falls through to the later branches.
      if ((response.request instanceof RangeFacetRequest) && supportsRange()) {
        

        int cutoff = response.cutoff;
        long totalCount = 0;
        int ordinal = 0;
        
        ArrayList<FacetRange> ranges = ((RangeFacetRequest)response.request).getRanges();
        
        for(int i=0, n=ranges.size(); i<n; i++) {
          
          FacetRange range = ranges.get(i);
          long count = terms.numDocs(range);
          
          totalCount += count;

          // Only ranges counting above the cutoff get a bucket, yet every range adds to the total.
          if (count > cutoff) {
            RangeFacetBucket bucket = terms.getBucket(range,count);
            // The ordinal is the range's position in the request, skipped ranges included: counts
            // 5, 0, 3 with cutoff 0 give buckets with ordinals 0 and 2 and a total of 8.
            bucket.setOrdinal(ordinal);
            response.add(bucket);
          }
          
          ordinal++;
        }

        response.sort();
        response.setTotalCount(totalCount);
        
      } else if (response.request instanceof DateFacetRequest) {
        try {
          // Day-resolution values are bucketed in UTC, finer ones in the searcher's time zone.
          TimeZone timeZone = (dateResolution()==DAY_RESOLUTION) ? DateUtils.UTC : response.timeZone;
          DateFacetBuilder dateFacet = new DateFacetBuilder(response.locale, timeZone ,(DateFacetRequest)response.request);
          DateFacetBuckets buckets = terms.facet(dateFacet);
          if (buckets!=null) {
            // Segmented results keep the raw buckets; otherwise the builder forms the final
            // buckets.
            if ( response.segmented ) {
              buckets.addRawBuckets(response);
            } else {
              dateFacet.addBuckets(response,buckets);
            }
          } else {
            // Without buckets only the chosen time zone is reported.
            response.setAttribute("date.tz",timeZone.getID());
          }
        } catch (RuntimeException e) {
          throw e;
        }
      } else {
        terms.facet(response);
      }
      
      if (response.request.isCalculateStatistics()) {
        response.setStatistics(terms.getStatistics());
      }
    }
  }

}
