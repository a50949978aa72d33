/*
 * Evaluates the wrapped query up front, in the weight's constructor, into one doc id list per main
 * index segment, so scorer only has to look a list up. Segments whose zone config contains a
 * realtime field index get their matches from running the query on the realtime field searcher. In
 * that search SegmentCollector maps each realtime hit through its internal id onto a main index
 * segment of the same zone. Other segments that have a zone config are searched directly and every
 * hit is copied through DirectCollector. Each listed document is scored as the boost times
 * queryNorm.
 */
package com.bradato.lucene.search.rtf;

import com.bradato.lucene.cache.SegmentCaches;
import com.bradato.lucene.index.CoreReader;
import com.bradato.lucene.index.ZoneConfig;
import com.bradato.lucene.index.ZoneReader;
import com.bradato.lucene.search.BradatoSearcher;
import com.bradato.lucene.search.QueryFlags;
import com.bradato.lucene.search.query.BradatoQuery;
import com.bradato.lucene.search.query.BradatoWeight;
import com.bradato.lucene.search.query.QueryExplain;
import com.bradato.lucene.util.DocConsumer;
import com.bradato.lucene.util.DocIdBitSet;
import com.bradato.lucene.util.DocIdList;
import com.bradato.lucene.util.DocIdListCollector;
import com.bradato.lucene.util.DocumentMap;
import com.bradato.lucene.util.EmptyDocIdList;
import com.bradato.lucene.util.InternalId;
import com.bradato.lucene.util.SegmentDoc;

import java.io.IOException;
import java.util.Arrays;
import java.util.Set;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.search.BulkScorer;
import org.apache.lucene.search.Collector;
import org.apache.lucene.search.DocIdSetIterator;
import org.apache.lucene.search.Explanation;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.LeafCollector;
import org.apache.lucene.search.Scorer;
import org.apache.lucene.util.Bits;

/**
 * Merge a query from the index and a query from the realtime field index.
 * 
 * Segments that have a realtime field index take their matches from the realtime
 * field index, mapped back to the segment's documents. All other segments are
 * searched directly.
 * 
 */
public final class RealTimeFieldQuery extends BradatoQuery {
  
  private static final long serialVersionUID = 1L;
  /**
   * The query run against both indexes; getBoost, equals and hashCode all delegate to it.
   */
  private final BradatoQuery query;
  
  public RealTimeFieldQuery(final BradatoQuery query) {
    super();
    this.query = query;
  }

  public BradatoQuery getQuery() {
    return query;
  }

  @Override
  public float getBoost() {
    return this.query.getBoost();
  }
  
  @Override
  public void extractTerms(ScoreTermCollector terms) throws IOException {
  }

  @Override
  public void traverse(final Set<QueryFlags> flags, final Set<String> fields) {
    query.traverse(flags, fields);
    flags.add(QueryFlags.MULTI_SEGMENT);
  }

  @Override
  public RealTimeFieldQuery rewrite(final IndexReader reader) throws IOException {
    // Should not be rewritten
    return this;
  }

  @Override
  public BradatoWeight createWeight(final IndexSearcher searcher, final int flags) throws IOException {
    return new RealTimeFieldWeight(BradatoSearcher.valueOf(searcher));
  }

  private final class RealTimeFieldWeight extends BradatoWeight {

    /**
     * One list per main index segment, indexed by segment ord.
     */
    private final DocIdList[] docs;
    private float queryNorm;

    public RealTimeFieldWeight(final BradatoSearcher searcher) throws IOException {
      super(RealTimeFieldQuery.this);
      
      final CoreReader reader = searcher.getIndexReader();
      
      final DocIdListCollector[] collectors = new DocIdListCollector[reader.size()];      
      // Every segment starts with the shared empty list, so a segment that has no zone config, or
      // that gets no hit, yields no documents.
      Arrays.fill(collectors, EmptyDocIdList.getInstance());

      final RealTimeFieldSearcher rtf = searcher.getRealTimeFieldSearcher();
      if (rtf != null) {
        
        // Initialize the Bit Sets
        int rtfCount = 0;
        // Each segment whose zone contains a realtime field index gets a bit set sized to its
        // maxDoc, which the realtime search will fill.
        for(int i = 0; i < collectors.length; ++i) {
          final ZoneConfig zoneInfo = ZoneReader.getZoneConfig(reader.getSegment(i));
          if (zoneInfo != null && zoneInfo.containsRealTimeFieldIndex()) {
            collectors[i] = new DocIdBitSet(searcher.getResources(), reader.maxDoc(i));
            rtfCount++;
          }
        }
        
        // Initialize the collectors based on matches in the realtime field index
        if(rtfCount != 0) {
          // The collector writes straight into the collectors array, addressed by main segment
          // index.
          rtf.search(rtf.createNormalizedWeight(RealTimeFieldQuery.this.query), new RealTimeFieldCollector(reader, collectors)); 
        }
        
      } 
      
      BradatoWeight weight = null;
      for(int i = 0; i < collectors.length; ++i) {
        final LeafReaderContext ctx = reader.getSegment(i);
        final ZoneConfig zoneInfo = ZoneReader.getZoneConfig(ctx);
        
        // A segment with no zone config matches neither branch and keeps its empty list; the
        // direct weight is created lazily, at most once, and only if some segment needs it.
        if (zoneInfo != null && !zoneInfo.containsRealTimeFieldIndex()) {
          if (weight == null) {
            weight = searcher.createNormalizedWeight(RealTimeFieldQuery.this.query, false);
          }
          
          // Live docs act as accept docs so deleted documents are not collected; a null scorer
          // means no hit and leaves the empty list in place.
          BulkScorer scorer = weight.bulkScorer(ctx, ctx.reader().getLiveDocs());
          if (scorer != null) {
            collectors[i] = new DocIdBitSet(searcher.getResources(), reader.maxDoc(i));
            scorer.score(new DirectCollector(collectors[i]));

          }
        }
      }
      
      this.docs = new DocIdList[collectors.length];      
      for(int i = 0; i < collectors.length; ++i) {
        // Converts each collector into the list that scorer and explain read.
        this.docs[i] = collectors[i].getDocIdList();
      }
    }

    @Override
    public float getValueForNormalization() throws IOException {
      // The square of the boost, the value Lucene's normalization step expects from a weight.
      return RealTimeFieldQuery.this.getBoost() * RealTimeFieldQuery.this.getBoost();
    }

    @Override
    public void normalize(float norm, float topLevelBoost) {
      // Kept so every hit scores boost times this value, for example boost 2, norm 0.5 and
      // topLevelBoost 1 give a score of 1.0.
      this.queryNorm = norm * topLevelBoost;
    }

    @Override
    public QueryExplain explain() {
      return null;
    }

    @Override
    public void resolve(final BradatoSearcher searcher) throws IOException {
      // Nothing to resolve
    }

    @Override
    public Scorer scorer(final LeafReaderContext context, final Bits acceptDocs) throws IOException {
      // An empty list returns a null scorer, which Lucene treats as no hit in this segment.
      final DocIdList docs = this.docs[context.ord];
      if (docs.size() > 0) {
    	  return docs.scorer(acceptDocs, RealTimeFieldQuery.this.getBoost() * queryNorm);
      }
      return null;
    }

    @Override
    public Explanation explain(final LeafReaderContext context, final Bits acceptDocs, final int doc) throws IOException {
      // A document rejected by acceptDocs is reported as no match; otherwise advancing the list's
      // iterator to doc shows whether it is listed, and a hit reports the same boost times
      // queryNorm value used in scoring.
      if (acceptDocs == null || acceptDocs.get(doc)) {
        final DocIdSetIterator iter = this.docs[context.ord].scorer(acceptDocs);
        if (iter.advance(doc) == doc) {
          return Explanation.match(RealTimeFieldQuery.this.getBoost() * queryNorm, getDescription(doc));
        }      
      }
      return explainNoMatch(doc);
    }
    
  }
  
  @Override
  public String toString(final String s) {
    final StringBuilder buffer = new StringBuilder();
    buffer.append("realtime(");
    buffer.append(this.query.toString(s));
    buffer.append(')');
    return buffer.toString();
  }
  
  @Override
  public boolean equals(final Object o) {
    if (o instanceof RealTimeFieldQuery) {
      final RealTimeFieldQuery q = (RealTimeFieldQuery) o;
      return this.query.equals(q.query);
    }
    return false;
  }
    
  @Override
  public int hashCode() {
    return this.query.hashCode();
  }
  
  /**
   * Collector for the realtime search; needsScores returns false because only the set of matching
   * documents is used.
   */
  private static final class RealTimeFieldCollector implements Collector {
    private final DocConsumer[] docs;
    private final CoreReader reader;
    
    public RealTimeFieldCollector(final CoreReader reader, final DocConsumer[] docs) {
      super();
      this.reader = reader;
      this.docs = docs;
    } 
    
    @Override
    public boolean needsScores() {
        return false;
    }

    @Override
    public LeafCollector getLeafCollector(LeafReaderContext context) throws IOException {
        // Each realtime segment gets its own SegmentCollector, and all of them share one consumer
        // array.
        return new SegmentCollector(SegmentCaches.valueOf(context), reader, docs);
    }
    
  }
  

  /**
   * Adds each hit of a directly searched main segment to that segment's bit set unchanged.
   */
  private static final class DirectCollector implements LeafCollector {
    private final DocIdListCollector docs;

    public DirectCollector(final DocIdListCollector docs) {
      super();
      this.docs = docs;
    }


    public void setScorer(Scorer scorer) {
        // do nothing
    }


    @Override
    public void collect(int doc) throws IOException {
      this.docs.addDoc(doc);
    }
  }
  
  private static final class SegmentCollector implements LeafCollector {
    private final InternalId internalId;
    private final SegmentDoc segmentDoc;
    private final DocumentMap current;
    private final int zoneSegmentId;
    
    private final DocConsumer[] docs;
    private final DocumentMap[] dest;
    private final Bits[] liveDocs;
    
    private final int last;

    public SegmentCollector(final SegmentCaches segment, final CoreReader reader, final DocConsumer[] docs) throws IOException {
      this.internalId = new InternalId();
      this.segmentDoc = new SegmentDoc();
            
      this.docs = docs;
      
      this.current = segment.getDocumentMap();
      
      // The zone start index gives the first main segment of this realtime segment's zone; dest
      // and liveDocs cover the zone from there, so position s corresponds to main segment
      // zoneSegmentId + s.
      this.zoneSegmentId = reader.getZoneStartIndex(segment.zone());
      final int zoneEndIndex = reader.getZoneEndIndex(this.zoneSegmentId);
      this.dest = reader.getDocumentMap(this.zoneSegmentId, zoneEndIndex);
      this.liveDocs = reader.getLiveDocs(this.zoneSegmentId, zoneEndIndex);
      // Highest position, where collect starts its backward search.
      this.last = this.dest.length - 1;
    }
    
    public void setScorer(Scorer scorer) {
        // do nothing
    }

    @Override
    public void collect(final int doc) throws IOException {
      // Finds the hit's internal id, then checks the zone's main segments from last to first; the
      // first one with a live document for that id gets it, and break keeps each hit to one
      // segment, while a hit with no live match is dropped.
      this.current.get(doc, this.internalId);
      for(int s = this.last; s > -1; s--) {
        if (this.dest[s].doc(this.liveDocs[s], this.internalId, this.segmentDoc)) {
          this.docs[this.zoneSegmentId + s].addDoc(this.segmentDoc.doc);
          break;
        }
      }
    }
  }
}
