/*
 * Facets one segment by joining a term table with per-document values. terms() narrows the
 * documents to the single filter and returns an enum that walks term ids 0 to maxTerm, skipping
 * terms with no values in the filter. The enum feeds counts to a bucket sink, a date queue, or
 * range counts built from the term positions that the range covers.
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

import java.io.IOException;

import org.apache.lucene.util.FixedBitSet;

/**
 * Facets a collection of terms.
 */
public final class TermsFacet extends Facet {

  private final FacetTerms terms;
  private final FacetDocs docs;
  private final int maxDoc;

  public TermsFacet(FacetTerms terms, FacetDocs docs, int maxDoc) {
    this.terms = terms;
    this.docs = docs;
    this.maxDoc = maxDoc;
  }

  @Override
  public int maxDoc() {
    return maxDoc;
  }

  @Override
  protected boolean supportsRange() {
    return terms.supportsRange();
  }

  @Override
  public long dateResolution() {
    return terms.dateResolution();
  }

  @Override
  public FacetEnum terms(FacetRequest request, DocIdList... filter) {
    if (filter.length == 1) {
      // numDocs(0, Integer.MAX_VALUE) counts the whole filter, so a date request over an empty
      // filter yields no enum.
      if (request instanceof DateFacetRequest && filter[0].numDocs(0, Integer.MAX_VALUE) == 0) {
        return null;
      } else {
        // terms.terms(request) supplies a separate view for this enum.
        return new TermsFacetEnum(request, terms.terms(request), docs.filter(filter[0]), maxDoc);
      }
    } else {
      throw new IllegalArgumentException("TermsFacet not supported on segmented index");
    }
  }

  private final static class TermsFacetEnum extends FacetEnum {
    private final String field;
    private final FacetDocs docs;
    private final int maxTerm;
    private final int maxDoc;
    private FixedBitSet blacklist = null;

    public TermsFacetEnum(FacetRequest request, FacetTerms terms, FacetDocs docs, int maxDoc) {
      super(terms);
      this.docs = docs;
      this.field = request.getField();
      this.maxTerm = terms.maxTerm();
      this.maxDoc = maxDoc;
    }


    @Override
    public void addStatistics() {
      terms.addStatistics(termId, numValues);
    }


    @Override
    public DateFacetBuckets facet(DateFacetBuilder builder) {
      DateFacetBuckets queue = builder.newBucketQueue();
      long[] dates = terms.dateTerms();

      // Starting at -1 makes the first increment land on term 0; this loop finds the first term
      // with values to start the queue.
      int cursor = -1;
      while (cursor < maxTerm) {
        cursor++;
        long count = docs.numValues(cursor);
        if (count == 0) {
          continue;
        }

        queue.start(dates[cursor], count);
        break;
      }

      // queue.add may return null, which ends the walk and makes the result null.
      while (queue != null && cursor < maxTerm) {
        cursor++;
        long count = docs.numValues(cursor);
        if (count == 0) {
          continue;
        }
        queue = queue.add(dates[cursor], count);
      }

      return queue != null ? queue.flush() : null;
    }

    @Override
    public boolean next() {
      // termId is advanced before the check, so each call resumes after the term last returned.
      while(termId < maxTerm){
        termId++;
        numValues = docs.numValues(termId);
        if(numValues != 0){
          terms.seek(termId);
          return true;
        }
      }
      return false;
    }

    @Override
    public FacetStatistics getStatistics() {
      return terms.getStatistics();
    }

    @Override
    public RangeFacetBucket getBucket(FacetRange range, long count) {
      return terms.getBucket(range, count);
    }

    @Override
    public void facet(FacetBuilder response) throws IOException {
      BucketSink sink = response.getSink(this, terms.maxTerm());
      int cutoff = response.getCutoff();

      long totalCount = 0;
      // Resets the shared cursor so the walk covers every term from 0.
      termId = -1;
      while(termId < maxTerm) {
        termId++;

        // Accumulate the totals and statistics
        long count = docs.numValues(termId);
        if (count != 0) {
          totalCount += count;
          terms.addStatistics(termId, count);
        }

        // Collect so that we can do a full facet on all terms.
        if (count > cutoff) {
          sink.add(0, termId, count);
        }
      }

      sink.getBuckets(response);
      response.setTotalCount(totalCount);
    }

    @Override
    public long numDocs(FacetRange range) {
      // One bitset of maxDoc bits is created on first use and cleared on later calls, so each
      // range starts from an empty set shared by all terms in it.
      if (blacklist == null) {
        blacklist = new FixedBitSet(maxDoc);
      } else {
        blacklist.clear(0, blacklist.length());
      }

      int startIndex = terms.seekStart(range);
      int endIndex = terms.seekEnd(range, startIndex);

      long count = 0;
      // endIndex is exclusive; equal start and end give a count of 0.
      for (int i = startIndex; i < endIndex; i++) {
        count += docs.numDocs(blacklist, i, terms);
      }
      return count;
    }

  }
}
