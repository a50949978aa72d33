/*
 * Restricts search results by access lists. A principal query is run once to gather, for an allow
 * key and a deny key, the set of primary-key ordinals reached by the documents it matches, and
 * scorer then uses those sets to filter each segment. resolve must run before scorer: it first
 * reuses OrdinalBits cached on the searcher under a ClauseKey built from the key fields and the
 * principal, and otherwise collects both sets in one search and stores them back in the clause
 * cache. scorer wraps the inner scorer in up to two SubsetScorer layers, allow first and deny
 * second, each testing a document's foreign-key ordinals against one set.
 */
package com.bradato.lucene.search.acl;

import com.bradato.lucene.LuceneUtils;
import com.bradato.lucene.cache.ClauseCache;
import com.bradato.lucene.search.BradatoSearcher;
import com.bradato.lucene.search.Collector;
import com.bradato.lucene.search.join.ClauseKey;
import com.bradato.lucene.search.join.cardinality.Cardinality;
import com.bradato.lucene.search.join.cardinality.OrdinalBits;
import com.bradato.lucene.search.query.BradatoQuery;
import com.bradato.lucene.search.query.BradatoWeight;
import com.bradato.lucene.search.query.RefineScorer;
import com.bradato.lucene.util.ordinal.JoinKey;
import com.bradato.lucene.util.ordinal.OrdinalCursor;
import com.bradato.lucene.util.ordinal.SearcherTerms;
import com.bradato.lucene.util.resources.MemoryTracker;

import java.io.IOException;

import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.search.Scorer;
import org.apache.lucene.util.Bits;

public class SubsetAccessControl extends AccessControlContext {
  protected final JoinKey allowKey;
  protected final JoinKey denyKey;
  
  private final AccessControlFilter source;
  private final BradatoQuery principal;
  private OrdinalBits allowAcls;
  private OrdinalBits denyAcls;
  private final ClauseKey allowCacheKey;
  private final ClauseKey denyCacheKey;
  
  public SubsetAccessControl(AccessControlFilter source, JoinKey allow, JoinKey deny, BradatoQuery principal) {
    super();
    this.source = source;
    this.allowKey = allow;
    this.denyKey = deny;
    this.principal = principal;
    // A cache key is null when AccessControlFilter.isEmpty reports the join key empty, and a null
    // key turns off both cache lookup and collection for that side.
    allowCacheKey = getClauseKey(allow, principal);
    denyCacheKey = getClauseKey(deny, principal);
  }
  
  private static ClauseKey getClauseKey(JoinKey key, BradatoQuery query) {
    if ( AccessControlFilter.isEmpty(key) ) {
      return null;
    } else {
      return new ClauseKey(null, key.getPrimaryKey().field(), key.getForeignKey().field(), query, false, 1);
    }
  }

  /**
   * Only a cached OrdinalBits counts as a hit; a miss or any other Cardinality type gives null, so
   * resolve collects the set again.
   */
  private OrdinalBits getCache(BradatoSearcher searcher, ClauseKey key) throws IOException {
    if ( key != null ) {
      Cardinality cacheHit = searcher.getClauseCache(key);
      if ( cacheHit instanceof OrdinalBits ) {
        return (OrdinalBits) cacheHit;
      }
    }
    return null;
  }
  
  /**
   * A collector is made only when the side is enabled (it has a cache key) and nothing was found
   * in the cache, so a fully cached resolve runs no search.
   */
  private OrdinalCollector getCollector(BradatoSearcher searcher, ClauseKey cacheKey, JoinKey key, OrdinalBits cache) { 
    if ( cacheKey != null && cache == null ) {
      return new OrdinalCollector(searcher.getMemoryTracker(true), key);
    }
    return null;
  }
  
  /**
   * Lets one search feed both collectors; resolve only calls this when at least one of them is
   * non-null.
   */
  private Collector getCollector(Collector a, Collector b) {
    if ( a == null ) {
      return b;
    } else if ( b == null) {
      return a;
    } else {
      return new MultiCollector(a, b);
    }
  }
  
  @Override
  public void resolve(BradatoSearcher searcher) throws IOException {
    // When the principal matches nothing, no sets are resolved, and while allowAcls is still null
    // scorer returns null for every segment whenever an allow key is set.
    if ( ! principal.isMatchNone() ) {
      // resolve any acl caches
      allowAcls = (allowAcls == null ? getCache(searcher, allowCacheKey) : allowAcls);
      denyAcls = (denyAcls == null ? getCache(searcher, denyCacheKey) : denyAcls);
   
      // check to see if we need to collect values
      final OrdinalCollector allowCollector = getCollector(searcher, allowCacheKey, allowKey, allowAcls);
      try {
        final OrdinalCollector denyCollector = getCollector(searcher, denyCacheKey, denyKey, denyAcls);
        try {
          // Both sides share one search, so both cache entries record the same elapsed totalTime.
          if ( allowCollector != null || denyCollector != null ) {
            long startTime = System.nanoTime();
            collect(searcher, getCollector(allowCollector, denyCollector));
            long totalTime = LuceneUtils.nanosToMillis(System.nanoTime() - startTime);
            
            if ( allowCollector != null ) {
              allowAcls = allowCollector.bits;
              searcher.addClauseCache(allowCacheKey, new ClauseCache(allowCacheKey, allowCollector.malloc, allowAcls, totalTime), true);
            }
            
            if ( denyCollector != null ) {
              denyAcls = denyCollector.bits;
              searcher.addClauseCache(denyCacheKey, new ClauseCache(denyCacheKey, denyCollector.malloc, denyAcls, totalTime), true);
            }
          }
        } finally {
          // The nested finally blocks release each collector's memory tracker even when the search
          // or addClauseCache throws.
          if ( denyCollector != null ) {
            denyCollector.malloc.release();
          }
        }
      } finally {
        if ( allowCollector != null ) {
          allowCollector.malloc.release();
        }
      }
    }
    
  }
  
  private void collect(BradatoSearcher searcher, Collector acls) throws IOException {
    // The weight is built without scoring and resolved against the searcher before the search
    // streams every matching document into the collector.
    BradatoWeight weight = searcher.createNormalizedWeight(this.principal, false);
    weight.resolve(searcher);
    weight.normalize(0, 1);

    searcher.search(weight, acls);
  }
  
  private static class MultiCollector extends Collector {
    private final Collector a;
    private final Collector b;
    
    public MultiCollector(Collector a, Collector b) {
      this.a = a;
      this.b = b;
    }

    /**
     * The scorer is kept by this collector and also passed to both children; setSegment and
     * collect then forward to a before b.
     */
    @Override
    public void setScorer(Scorer value) throws IOException {
      super.setScorer(value);
      a.setScorer(value);
      b.setScorer(value);
    }

    @Override
    public void setSegment(LeafReaderContext segment) throws IOException {
      a.setSegment(segment);
      b.setSegment(segment);
    }

    @Override
    public void collect(int doc) throws IOException {
      a.collect(doc);
      b.collect(doc);
    }
  }
  
  /**
   * Sets one bit for every primary-key ordinal of each collected document, in an OrdinalBits sized
   * by key.maxOrd() and charged to the given tracker.
   */
  private static class OrdinalCollector extends Collector {
    private final SearcherTerms cache;
    private OrdinalCursor segment;
    private OrdinalBits bits;
    private final MemoryTracker malloc;
    
    public OrdinalCollector(MemoryTracker malloc, JoinKey key) {
      this.cache = key.getPrimaryKey();
      this.malloc = malloc;
      this.bits = new OrdinalBits(malloc, key.maxOrd());
    }

    @Override
    public void setSegment(LeafReaderContext context) throws IOException {
      // The cursor comes from the leaf's ordinal, so setSegment must run before collect on each
      // segment.
      this.segment = cache.cursor(context.ord);
    }

    @Override
    public void collect(int doc) {
      // Ordinal 0 ends the loop; a document with ordinals 5 and 9 gets 5 from seekDocument, 9 from
      // nextOrd, then 0, setting bits 5 and 9.
      for ( int ord = segment.seekDocument(doc); ord != 0; ord = segment.nextOrd() ) {
        bits.set(ord);        
      }
    }    
  }

  @Override
  public final Scorer scorer(BradatoWeight weight, LeafReaderContext segment, Bits acceptDocs) throws IOException {
    OrdinalCursor allow = allowKey != null ? allowKey.getForeignKey().cursor(segment.ord) : null;
    OrdinalCursor deny = denyKey != null ? denyKey.getForeignKey().cursor(segment.ord) : null;
    
    // With an allow key present but no allow values in this segment, no document can pass, so null
    // is returned before the inner scorer is built.
    if ( allow != null && allow.getValueCount() == 0 ) {
      return null;
    } else {
      Scorer scorer = weight.scorer(segment, acceptDocs);
      if ( scorer != null ) {
        if ( allowKey != null ) {
          // An allow key whose set was never resolved lets nothing through in this segment.
          if ( allow == null || allowAcls == null ) {
            return null;
          }
          scorer = new SubsetScorer(scorer, allow, allowAcls, true);
        }
        // The deny layer is added only when the segment has deny values and the deny set was
        // resolved; otherwise the scorer is returned as it stands.
        if ( deny != null && denyAcls != null && deny.getValueCount() > 0  ) {
          return new SubsetScorer(scorer, deny, denyAcls, false);
        } else {
          return scorer;
        }
      } else {
        return null;
      }
    }
  }
  
  private static final  class SubsetScorer extends RefineScorer {
    private final boolean allow;
    private final boolean deny;
    private final OrdinalBits acls;
    private final OrdinalCursor key;
    
    public SubsetScorer(Scorer scorer, OrdinalCursor key, OrdinalBits acls, boolean allow) throws IOException {
      super(scorer);
      this.key = key;
      this.acls = acls;
      this.allow = allow;
      this.deny = ! allow;
    }
    
    @Override
    protected boolean match(int doc) {
      // With allow true a document is kept when subset is true; with allow false, deny is true, so
      // a document is kept only when subset is false.
      if ( acls.subset(key, doc) ) {
        return allow;
      } else {
        return deny;
      }
    }
  }

}
