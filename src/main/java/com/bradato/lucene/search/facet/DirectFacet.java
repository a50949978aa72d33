/*
 * Computes facet counts straight from a field's indexed terms, with one DocIdList filter per index
 * segment choosing which documents count. A term facet opens a DirectSegment per segment, merges
 * their sorted term streams through SegmentQueue, sums each term's document and value counts
 * across segments and passes terms above the cutoff to a BucketSink. Range counts walk each
 * range's terms in every segment and share a bit set so that a document counts once per range.
 * Date facets are built per segment and merged by the DateFacetBuilder, while the FacetTerms held
 * here decode terms, encode range bounds and gather statistics.
 */
package com.bradato.lucene.search.facet;

import com.bradato.lucene.NumberUtils;
import com.bradato.lucene.schema.FieldDef;
import com.bradato.lucene.schema.FieldProperties;
import com.bradato.lucene.schema.FieldType;
import com.bradato.lucene.search.facet.date.DateFacetBuckets;
import com.bradato.lucene.search.facet.date.DateFacetBuilder;
import com.bradato.lucene.search.spans.TermFilter;
import com.bradato.lucene.search.spans.TermRangeSpan;
import com.bradato.lucene.util.DocIdList;
import com.bradato.lucene.util.PriorityQueue;
import com.bradato.lucene.util.resources.DummyResources;
import com.bradato.sdk.search.facet.FacetRange;
import com.bradato.sdk.search.facet.FacetRequest;
import com.bradato.sdk.search.facet.FacetStatistics;
import com.bradato.sdk.search.facet.RangeFacetBucket;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.index.PostingsEnum;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.Terms;
import org.apache.lucene.index.TermsEnum;
import org.apache.lucene.util.Bits;
import org.apache.lucene.util.BytesRef;
import org.apache.lucene.util.BytesRefBuilder;
import org.apache.lucene.util.FixedBitSet;

public final class DirectFacet extends Facet {

  private final FacetTerms terms;
  private final IndexReader reader;
  private final String fieldName;
  private final String facetField;
  private final FieldType type;
  private final FieldProperties properties;
  private final TermFilter termFilter;

  public DirectFacet(IndexReader reader, FieldDef field) throws IOException {
    this(reader,field,field.getFacetField(),TermFilter.DEFAULT);
  }

  public DirectFacet(IndexReader reader, FieldDef field, String facetField, TermFilter termFilter) throws IOException {
    this.reader = reader;
    this.fieldName = field.getName();
    this.facetField = facetField;
    this.type = field.getType();

    // Asked for with a count of 0, so this FacetTerms is used for decoding, range bounds, buckets
    // and statistics rather than for storing term values.
    terms = field.getFacetTerms(DummyResources.get(), 0);
    this.properties = field.getProperties();
    this.termFilter = termFilter;
  }

  @Override
  public int maxDoc() {
    return reader.maxDoc();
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
    return new DirectFacetEnum(request, filter);
  }

  /**
   * Multi-way merge of per-segment term streams: the top is the segment positioned on the smallest
   * term.
   */
  private final static class SegmentQueue extends PriorityQueue<DirectSegment> {
    public SegmentQueue(IndexReader reader, DocIdList[] filter, String field, TermFilter termFilter, int cutoff) throws IOException {
      // One slot per index segment, the most segments that can be queued.
      super(reader.leaves().size());

      for (LeafReaderContext context : reader.leaves()) {
        // The filter array is indexed by leaf ordinal, so it needs one entry per segment in leaf
        // order.
        DirectSegment segment = new DirectSegment(filter[context.ord], context, field, termFilter, cutoff);
        // A segment without the field, or with no term passing the count test, is left out, so an
        // empty queue means there is nothing to facet.
        if (segment.iter!=null && segment.next()) {
          fastAdd(segment);
        }
      }
    }

    @Override
    public boolean lessThan(DirectSegment left, DirectSegment right) {
      int cmp = left.term.compareTo(right.term);
      // Equal terms are ordered by docBase, so they come out in segment order.
      return cmp != 0 ? cmp < 0 : left.docBase < right.docBase;
    }

  }

  /**
   * Cursor over one segment's terms, holding the filtered document and value counts of the term it
   * is positioned on.
   */
  private final static class DirectSegment {
    
    private final Bits liveDocs;
    private final int docBase;
    private final DocIdList filter;
    
    private final TermsEnum iter;
    private BytesRef term;
    private PostingsEnum docs;
    private long numDocs;
    private long numValues;
    /**
     * With cutoff 5 this is 0, so next() skips terms that match no filtered document; with the
     * date cutoff of -1 it is -1, which numDocs never equals, so no term is skipped.
     */
    private final long minValue;

    public DirectSegment(DocIdList filter, LeafReaderContext context, String field, TermFilter termFilter, int cutoff) throws IOException {
      this.filter = filter;
      this.liveDocs = context.reader().getLiveDocs();
      this.docBase = context.docBase;
      Terms terms = context.reader().terms(field);
      this.iter = terms!=null ? termFilter.filter(terms.iterator()) : null;
      this.minValue = Math.min(cutoff,0);

    }

    /**
     * Sums the filter's value count times the term frequency over the term's live postings; a
     * document with 2 filter values and frequency 3 adds 6.
     */
    private long numValues() throws IOException {
      long count = 0;
      docs = iter.postings(liveDocs, docs, 0x8);
      // Integer.MAX_VALUE is the postings exhaustion sentinel.
      for(int doc = docs.nextDoc(); doc!=Integer.MAX_VALUE; doc=docs.nextDoc()) {
        count += filter.numValues(doc) * docs.freq();
      }
      return count;
    }

    /**
     * Streams this segment's terms as decoded long values with their counts into a date bucket
     * queue; it returns null when the segment has no terms for the field or when the queue ends
     * the walk early.
     */
    public DateFacetBuckets facet(DateFacetBuilder builder) throws IOException {
      DateFacetBuckets queue = builder.newBucketQueue();
      long count = 0;

      if(iter!=null) {
        // Terms with a zero count are skipped until the first counted term, which starts the
        // queue.
        do {
          term = iter.next();
          if (term==null) return queue.flush();
          count = numValues();
        } while (count==0);
        queue.start(NumberUtils.decodeLong(term),count);

        do {
          term = iter.next();
          if (term==null) return queue.flush();
          count = numValues();        

          if(count!=0) {
            // add may hand back a different queue to continue with; null ends the loop and the
            // method returns null.
            queue = queue.add(NumberUtils.decodeLong(term),count);
          }
        } while(queue!=null);
      }
      
      return null;
    }

    /**
     * Moves to the next term and recounts it from zero; false means the segment's terms are
     * exhausted.
     */
    public boolean next() throws IOException {
      numDocs = 0;
      numValues = 0;

      do {
        term = iter.next();
        if (term == null) return false;

        docs = iter.postings(liveDocs, docs, 0x8);
        // Only documents with at least one filter value count, adding one to numDocs and value
        // count times frequency to numValues.
        for (int doc = docs.nextDoc(); doc != Integer.MAX_VALUE; doc = docs.nextDoc()) {
          long count = filter.numValues(doc);
          if(count > 0) {
            numDocs++;
            numValues += count * docs.freq();
          }
        }
      } while(numDocs == minValue);

      return true;
    }

  }

  /**
   * Per-request enumerator whose numDocs field, with the inherited numValues, carries the counts
   * of the term just processed.
   */
  private final class DirectFacetEnum extends FacetEnum {

    protected long numDocs = 0;

    private final DocIdList[] filter;

    // documents already counted for the current range
    private FixedBitSet blacklist = null;

    public DirectFacetEnum(FacetRequest request, DocIdList[] filter) {
      super(DirectFacet.this.terms.terms(request));

      this.filter = filter;
    }

    @Override
    public final FacetTerms getTerms(int maxSlot) {
      return new BytesRefTerms(terms, maxSlot);
    }

    @Override
    public DateFacetBuckets facet(DateFacetBuilder builder) throws IOException {
      
      // hack to prevent bucketing of non-date ranges.
      if(type==FieldType.DATE ) {
        List<DateFacetBuckets> segments = new ArrayList<>();
        for(LeafReaderContext context : reader.leaves()) {
          DocIdList docs = filter[context.ord];
          
          if(docs.numDocs(0, Integer.MAX_VALUE)==0) continue;
          
          DirectSegment segment = new DirectSegment(docs,context,facetField,termFilter,0);
          
          if(!builder.add(segments, segment.facet(builder))) {
            return null;
          }
        }
        
        return builder.merge(segments);
      }

      return null;
    }

    /**
     * Term-at-a-time iteration is not offered, so Facet.getStatistics cannot run on this
     * enumerator; facet and numDocs are the entry points.
     */
    @Override
    public final boolean next() throws IOException {
      throw new UnsupportedOperationException("next()");
    }

    @Override
    public final void addStatistics() {
      throw new UnsupportedOperationException("addStatistics()");
    }

    /**
     * Counts the distinct filtered documents holding any term of the range, while adding each
     * term's value count to the statistics.
     */
    @Override
    public final long numDocs(FacetRange range) throws IOException {
      
      long count = 0;
      
      TermRangeSpan span = new TermRangeSpan(
          TermFilter.DEFAULT,
          properties,
          new Term(facetField,terms.getStartTerm(range)),
          new Term(facetField,terms.getEndTerm(range)),
          true,false,1.0F);
      
      // Allocated on first use with one bit per document across all segments, then reused and
      // cleared on every call so counts never leak from one range into the next.
      if ( blacklist==null ) {
        blacklist = new FixedBitSet(reader.maxDoc());
      }
      
      blacklist.clear(0,blacklist.length());
      
      for (LeafReaderContext context : reader.leaves()) {
        Terms t = context.reader().terms(span.getField());
        if ( t==null ) continue;

        TermsEnum iter = span.terms(t);
        if ( iter==null) continue;

        PostingsEnum docs = null;
        for(BytesRef term=iter.next(); term!=null; term=iter.next()) {
          docs = iter.postings(context.reader().getLiveDocs(), docs, 0x8);
          // docBase turns segment-local ids into global bit positions, so each document counts
          // once for the range even if several of its terms fall inside it.
          this.compute(docs, this.blacklist, this.filter[context.ord], context.docBase);
          count += numDocs;
          
          if (numValues!=0) {
            terms.addStatistics(term, numValues);
          }
        }
      }

      return count;
    }

    @Override
    public final void facet(FacetBuilder response) throws IOException {
      // No term total is known up front, so Integer.MAX_VALUE lets getSink pick a sink from
      // maxBuckets alone.
      final BucketSink sink = response.getSink(this,Integer.MAX_VALUE);
      final int cutoff = response.getCutoff();

      long totalCount = 0;

      SegmentQueue queue = new SegmentQueue(reader,this.filter,facetField,termFilter,cutoff);

      if(queue.size()>0) {
        DirectSegment curTop;
        DirectSegment top;
        BytesRefBuilder topTermBuffer = new BytesRefBuilder();
        BytesRef topTerm = topTermBuffer.get();
        
        while(queue.size()>0) {

          curTop = queue.top();

          // The term is copied because next() below moves the segment and replaces its term.
          topTermBuffer.copyBytes(curTop.term);
          numDocs = curTop.numDocs;
          numValues = curTop.numValues;

          // Advancing the segment either reorders the queue or, once exhausted, drops it.
          if(curTop.next()) {
            top = queue.pushDown();
          } else {
            queue.pop();
            top = queue.top();
          }

          // Collects the same term from the other segments now on top, advancing each one, until
          // the top holds a different term or the queue is empty.
          while(top!=null && top!=curTop && topTerm.equals(top.term) ) {
            numDocs += top.numDocs;
            numValues += top.numValues;

            if(top.next()) {
              top = queue.pushDown();
            } else {
              queue.pop();
              top = queue.top();
            }
          }
          if (numValues!=0) {
            totalCount+=numValues;
            terms.addStatistics(topTerm, numValues);
          }

          // Only terms whose summed value count exceeds the cutoff become bucket candidates; every
          // counted term still feeds the statistics and total.
          if(numValues > cutoff) {
            sink.add(0,topTerm,numValues);
          }
        }
        
        sink.getBuckets(response);
        response.setTotalCount(totalCount);
      }
    }

    @Override
    public RangeFacetBucket getBucket(FacetRange range, long count) {
      return terms.getBucket(range, count);
    }

    @Override
    public FacetStatistics getStatistics() {
      return terms.getStatistics();
    }

    /**
     * Both counts are reset for each term; numValues counts every filtered match weighted by
     * frequency, and numDocs counts only documents not yet marked in the blacklist, marking them.
     */
    protected void compute(PostingsEnum docs, FixedBitSet blacklist, DocIdList filter, int docBase) throws IOException {
      numDocs = 0;
      numValues = 0;
      for(int doc = docs.nextDoc(); doc!=Integer.MAX_VALUE; doc = docs.nextDoc()) {
        int count = filter.numValues(doc);
        if(count > 0) {
          numValues += count * docs.freq();
          if(!blacklist.get(docBase+doc)) {
            numDocs += 1;
            blacklist.set(docBase+doc);
          }
        }
      }
    }
  }
}
