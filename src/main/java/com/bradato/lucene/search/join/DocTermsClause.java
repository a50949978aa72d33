/*
 * Filters parent documents by an equi-join against the documents that a subquery matches. The
 * subquery runs over segments holding foreign-key values, and ClauseCollector counts the
 * foreign-key ordinals of its hits into a Cardinality, optionally with scores. The constructor
 * builds the restricted subquery weight. resolve runs that search or takes a cached result, and
 * must come before filter, createRows and createChildren, which return null or defaults until
 * cardinality and cursor are set. filter hands out per-segment scorers that test each parent's
 * primary-key ordinal(s), while the JoinDocCursor built from the cardinality maps ordinals back to
 * child documents for rows, rollup children, remote delivery and explanations.
 */
package com.bradato.lucene.search.join;

import com.bradato.lucene.LuceneUtils;
import com.bradato.lucene.NumberUtils;
import com.bradato.lucene.cache.ClauseCache;
import com.bradato.lucene.search.BradatoSearcher;
import com.bradato.lucene.search.Collector;
import com.bradato.lucene.search.QueryFlags;
import com.bradato.lucene.search.attributes.AttributeCollector;
import com.bradato.lucene.search.attributes.AttributeUtils;
import com.bradato.lucene.search.attributes.DirectChildren;
import com.bradato.lucene.search.attributes.RecursiveChildren;
import com.bradato.lucene.search.attributes.RemoteAttributes;
import com.bradato.lucene.search.attributes.SortDirectChildren;
import com.bradato.lucene.search.attributes.SortRecursiveChildren;
import com.bradato.lucene.search.join.cardinality.ByteCardinality;
import com.bradato.lucene.search.join.cardinality.Cardinality;
import com.bradato.lucene.search.join.cardinality.CardinalityCollector;
import com.bradato.lucene.search.join.cardinality.DocCardinalityCollector;
import com.bradato.lucene.search.join.cardinality.IntegerCardinality;
import com.bradato.lucene.search.join.cardinality.JoinDocCursor;
import com.bradato.lucene.search.join.cardinality.OrdinalBits;
import com.bradato.lucene.search.join.cardinality.ShortCardinality;
import com.bradato.lucene.search.join.score.ConstantScore;
import com.bradato.lucene.search.join.score.ScoreCollector;
import com.bradato.lucene.search.join.score.ScoreVector;
import com.bradato.lucene.search.query.BradatoQuery;
import com.bradato.lucene.search.query.BradatoWeight;
import com.bradato.lucene.search.query.QueryExplain;
import com.bradato.lucene.search.query.SegmentFilterQuery;
import com.bradato.lucene.search.query.WeightContext;
import com.bradato.lucene.search.row.RowEnum;
import com.bradato.lucene.util.DocConsumer;
import com.bradato.lucene.util.RemoteDocConsumer;
import com.bradato.lucene.util.SegmentOffsets;
import com.bradato.lucene.util.ordinal.JoinKey;
import com.bradato.lucene.util.ordinal.OrdinalCursor;
import com.bradato.lucene.util.ordinal.SearcherTerms;
import com.bradato.lucene.util.resources.MemoryTracker;
import com.bradato.lucene.util.resources.Resources;
import com.bradato.sdk.BradatoIOException;
import com.bradato.sdk.error.SearchEngineError;
import com.bradato.sdk.search.Sort;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.search.Explanation;
import org.apache.lucene.search.Scorer;

/**
 * An EquiJoinClause implementation that filters to the top-level child documents
 * of the subquery.
 */
final class DocTermsClause extends Clause {
  
  /**
   * Smallest number of matching child documents an ordinal needs; it also picks the counter width
   * in getCardinalityCollector.
   */
  private final int minimum;
  /**
   * Sort for rolled-up children; when null, createChildren uses the unsorted collectors.
   */
  private final Sort order;
  protected final BradatoSearcher searcher;
  protected final SearcherTerms primaryKey;
  protected final SearcherTerms foreignKey;
  private final OrdinalCursor[] primaryOrds;
  private final OrdinalCursor[] foreignOrds;
  private final BradatoQuery query;
  private final RemoteDocTranslator remoteChildren;
  
  
  /**
   * Per-ordinal match counts from the subquery, set once by resolve (computed or taken from the
   * clause cache); null means unresolved, and filter then returns null.
   */
  private Cardinality cardinality = null;
  private BradatoWeight weight;
  private ScoreCollector scores = null;
  /**
   * Maps a join ordinal to its child doc ids; set by resolve, or lazily by getCursor for
   * explanations.
   */
  protected JoinDocCursor cursor = null;
  /**
   * Number of child documents in the cardinality; filter yields nothing while it is zero.
   */
  private int hitcount = 0;
  /**
   * Size of the ordinal space shared by both keys; it sizes every cardinality and score vector,
   * and stays 0 when the primary key has no terms.
   */
  protected int maxOrdinal = 0;
  private final SegmentOffsets offsets;
  
  /**
   * Construct against an {@link BradatoSearcher}
   * @param searcher the inner searcher to use
   * @param clause query defining this DocTermsClause
   * @param flags the flags to use for executing this query
   * @throws BradatoIOException if there is an error
   */
  public DocTermsClause(BradatoSearcher searcher, ClauseQuery clause, int flags) throws BradatoIOException { 
    super(searcher, flags, clause);
    this.searcher = searcher;
    this.query = clause.getQuery();
    this.minimum = clause.getMinimum();
    this.order = clause.getOrder();
    this.offsets = searcher.getSegmentOffsets();
    // set up the remote remoteChildren variant
    if(session != null) {
      this.remoteChildren = new RemoteDocTranslator(localPort);
    } else {
      remoteChildren = null;
    }
    
    try {
      // Both keys come from one join cache entry, so primary and foreign ordinals share a
      // numbering and a count on an ordinal means the same term on both sides.
      JoinKey key = searcher.getJoinCache(clause.getPrimaryKeyField(), clause.getForeignKeyField());
      this.primaryKey = key.getPrimaryKey();
      this.foreignKey = key.getForeignKey();
      this.primaryOrds = primaryKey.cursor();
      this.foreignOrds = foreignKey.cursor();
      // zero terms => empty results
      if(primaryKey.size() != 0) {
        if (primaryKey.isMultiValue() && clause.op != JoinOperator.EQ) {
          throw new BradatoIOException(SearchEngineError.EQUIJOIN_ERROR,
                                       "Inequalities not currently supported for multi-value fields");
        }
        maxOrdinal  = key.maxOrd();
        // A segment whose foreign-key cursor has no values cannot add to any ordinal, so the
        // wrapped query skips it entirely.
        boolean[] segmentFilter = new boolean[foreignOrds.length];
        for(int i = 0; i < segmentFilter.length; i++) {
          segmentFilter[i] = foreignOrds[i].getValueCount() > 0;
        }
        weight = weight(searcher, new SegmentFilterQuery(this.query, segmentFilter));
      } else {
        // zero terms: the segment filter accepts no segments
        boolean[] segmentFilter = new boolean[searcher.getIndexReader().size()];
        weight = weight(searcher, new SegmentFilterQuery(this.query, segmentFilter));
      }
    } catch (BradatoIOException e) {
      // Rethrown as is, so the catch below wraps only plain IOExceptions in an EQUIJOIN error.
      throw e;
    } catch (IOException e) {
      throw new BradatoIOException(SearchEngineError.EQUIJOIN_ERROR, e, 
                                   "Execution of EQUIJOIN clause failed: %s", e.getMessage());
    }
  }
  
  @Override
  public int flags() {
    if(weight != null) {
      // The result is rebuilt from scratch, so only facet, flatten or rollup, NO_CACHE and SESSION
      // can ever surface; FLATTEN wins over ROLLUP_CHILDREN when both apply.
      int flags = weight.flags(), result = 0;
      if(this.facet || QueryFlags.FACET_CHILDREN.isSet(flags)) {
        result = QueryFlags.FACET_CHILDREN.set(result);
      }
      if(this.flatten) {
        result = QueryFlags.FLATTEN.set(result);
      } else if(this.rollup  > 0) {
        result = QueryFlags.ROLLUP_CHILDREN.set(result);
      }
      if(QueryFlags.NO_CACHE.isSet(flags)) {
        result = QueryFlags.NO_CACHE.set(result);
      }
      if(QueryFlags.SESSION.isSet(flags)) {
        result = QueryFlags.SESSION.set(result);
      }
      return result;
    }
    return 0;
  }
  
  @Override
  public ClauseMode getClauseMode() {
    return ClauseMode.FILTER;
  }
  
  @Override
  public int cost() {
    return 1;
  }
  
  @Override 
  public float getValueForNormalization() throws IOException { 
    return weight != null ? weight.getValueForNormalization() : 0;
  }
 
  @Override
  public void normalize(float norm, float topLevelBoost) {
    if(weight != null) weight.normalize(norm, topLevelBoost * getBoost());
  }
  
  @Override
  public boolean isPreFilter() {
    return false;
  }
  
  @Override
  public boolean isRemote() {
    return false;
  }
  
  @Override
  public boolean isScoreRequired() {
    // True only when getScoreCollector chose a ScoreVector, that is, when the boost product is
    // non-zero; before resolve, scores is null and this is false.
    return scores instanceof ScoreVector;
  }
  
  @Override
  public boolean isForceFilter() {
    return isScoreRequired();
  }
  
  @Override
  public boolean isSyncPostResolve() {
    return false;
  }
  
  /**
   * Gives explain a cursor even when resolve has not set one, by running the subquery again with a
   * DocCardinalityCollector and constant zero scores. A DocCardinalityCollector is used so that
   * child documents can be walked for any operator. With an empty primary key, it returns the null
   * field.
   */
  private JoinDocCursor getCursor() throws IOException {
    if(cursor == null && primaryKey.size() != 0) {
      // use a doc cardinality map even if we don't have children for inequality comparisons
      CardinalityCollector cc = new DocCardinalityCollector(
          searcher.getResources(), getMinimum(), maxOrdinal, searcher.getIndexReader().getSegmentMaxDocs());
      ClauseCollector collector = new ClauseCollector(cc, new ConstantScore(0), foreignOrds, offsets);
      searcher.search(weight, acl, collector);
      cursor = cc.getCardinality(foreignOrds).cursor(clause.op);
    }
    return cursor;
  }

  @Override
  public QueryExplain explain() {
    QueryExplain explain = clause.explain();
    if(weight != null) explain.add("query", weight.explain()); 
    return explain;
  }

  @Override
  public void resolve(BradatoSearcher searcher) throws IOException {
    // Runs once: later calls see a non-null cardinality and do nothing.
    if(cardinality == null) {
      weight.resolve(searcher);
      scores = getScoreCollector(searcher.getResources(), query.getBoost(), maxOrdinal);
      // Results are shared through the clause cache only when the ACL, the score collector and the
      // subquery flags all allow it.
      boolean cacheable = acl.cacheable() 
          && scores.cacheable() 
          && !QueryFlags.NO_CACHE.isSet(weight.flags());
      // Any consumer of child documents (flatten, facet or rollup) forces a collector that records
      // documents per ordinal, and this flag is part of the cache key so that count-only and
      // document-recording results never mix.
      boolean children = flatten || facet || QueryFlags.FACET_CHILDREN.isSet(weight.flags()) || rollup > 0;
      ClauseKey cacheKey = new ClauseKey(name,
          primaryKey.field(), foreignKey.field(), query, children, minimum);
      if(cacheable) {
        cardinality = searcher.getClauseCache(cacheKey);
      }
      if(cardinality == null) {
        long startTime = System.nanoTime();
        MemoryTracker malloc = searcher.getMemoryTracker(cacheable);
        CardinalityCollector cc;
        if(children) {
          cc = new DocCardinalityCollector(
              malloc, getMinimum(), maxOrdinal, searcher.getIndexReader().getSegmentMaxDocs());
        } else if(scores.requireCount()){
          cc = new IntegerCardinality(malloc, minimum, maxOrdinal);
        } else {
          cc = getCardinalityCollector(malloc, maxOrdinal);
        }
        ClauseCollector collector = new ClauseCollector(cc, scores, foreignOrds, offsets);
        searcher.search(weight, acl, collector);
        // Non-cacheable results still go through addClauseCache; the flag and the tracker from
        // getMemoryTracker(cacheable) decide how the memory is accounted.
        cardinality = cc.getCardinality(foreignOrds);
        long totalTime = LuceneUtils.nanosToMillis(System.nanoTime() - startTime);
        ClauseCache cacheResult = new ClauseCache(cacheKey, malloc, cardinality, totalTime);
        searcher.addClauseCache(cacheKey, cacheResult, cacheable);
      }
      // The cursor is derived from the same cardinality for every operator, so filter and child
      // enumeration agree on which ordinals match.
      cursor = cardinality.cursor(clause.op);
      hitcount = cardinality.documents();
    }
  }

  @Override
  public void flush(BradatoSearcher searcher) throws IOException { }
  
  /**
   * Picks the narrowest counter that can reach the minimum, with each bound one below the type's
   * maximum. For example, minimum 1 gives a bitset, minimum 5 gives byte counters, minimum 200
   * gives short counters, and minimum 40000 gives int counters.
   */
  protected CardinalityCollector getCardinalityCollector(Resources malloc, int cacheSize) {
    if(minimum <= 1) return new OrdinalBits(malloc, cacheSize);
    if(minimum <= Byte.MAX_VALUE - 1) return new ByteCardinality(malloc, minimum, cacheSize);
    if(minimum <= Short.MAX_VALUE - 1) return new ShortCardinality(malloc, minimum, cacheSize);
    return new IntegerCardinality(malloc, minimum, cacheSize);
  }
  
  protected ScoreCollector getScoreCollector(Resources malloc, float queryBoost, int cacheSize) {
    // boost = 0 -> no scores
    if(NumberUtils.isZero(getBoost() * queryBoost)) {
      return new ConstantScore(0);
    } else {
      return new ScoreVector(malloc, cacheSize);
    }
  }
  
  private BradatoWeight weight(BradatoSearcher searcher, BradatoQuery query) throws IOException {
    int weightFlags = flags;
    // clear the ROOT_SCORE flag for the inner weight
    weightFlags = QueryFlags.ROOT_SCORE.unset(flags);
    // without rollup, children are not needed
    weightFlags = rollup == 0 ? QueryFlags.CHILDREN.unset(weightFlags) : weightFlags;
    // Drops SCORE under the same zero-boost test as getScoreCollector, so the subquery does not
    // compute scores that would be ignored.
    weightFlags = NumberUtils.isZero(getBoost() * query.getBoost()) ? QueryFlags.SCORE.unset(weightFlags) : weightFlags;
    return query.createWeight(searcher, WeightContext.getInstance(), weightFlags);
  }

  
  /**
   * With a session, it wraps the local collector in RemoteAttributes so that attributes go to the
   * session receiver; without one, base is returned as is.
   */
  private AttributeCollector session(AttributeCollector base, AttributeCollector nextLevel) {
    if(this.session != null) {
      return new RemoteAttributes(session, tableId, receiverId, base, nextLevel);
    } else {
      return base;
    }
  }
  
  public int getMinimum() {
    return minimum;
  }
  
  private ChildDocs getChildDocs(BradatoSearcher searcher) throws IOException {
    return new MultiJoinDocsEnum(offsets, primaryOrds, cursor, localPort);
  }
  
  @Override
  public RowEnum createRows(BradatoSearcher searcher, RowEnum.View view) throws IOException {
    // Both must exist, so rows are only available after resolve.
    if (weight == null || cursor == null) return null;
    RowEnum nextLevel = weight.rows(searcher, view);
    // A subquery that yields its own rows is chained below this clause's child docs through
    // BranchRowEnum.
    if (nextLevel != null) {
      return new BranchRowEnum(session, tableId, receiverId, facet, getChildDocs(searcher), nextLevel);
    } else if (view == RowEnum.View.FACET && !facet) {
      // facet pass without facet children: nothing to contribute
      return null;
    } else {
      return new ClauseRowEnum(session, tableId, receiverId, getChildDocs(searcher));
    }
  }

  @Override
  public AttributeCollector createChildren(BradatoSearcher searcher) throws IOException {
    if(weight != null) {
      if(!flatten && rollup > 0 && cursor != null) {
        // Caps the rollup at the number of child documents, for example rollup 10 with 3 documents
        // gives limit 3, and skips collection entirely when no documents exist.
        int limit = Math.min(rollup, cursor.cardinality().documents());
        if(limit > 0) { 
          AttributeCollector children = weight.children(searcher);
          if(order != null) {
            ChildSortQueue queue = new ChildSortQueue(searcher, order, limit);
            // no nested children
            if(AttributeUtils.isNull(children)) {
              return session(new SortDirectChildren(tableId, queue, primaryKey, cursor), null);
            } else {
              return session(new SortRecursiveChildren(tableId, queue, primaryKey, cursor, children), children);
            }
          } else {
            // no nested children
            if(AttributeUtils.isNull(children)) {
              return session(new DirectChildren(tableId, primaryKey, cursor, rollup), null);
            } else {
              return session(new RecursiveChildren(tableId, primaryKey, cursor, children, rollup), children);
            }
          }
        }
      }
      // Reached when rollup is requested but there are no child documents or no cursor, so only
      // the subquery's children go on to the session as the next level.
      if(!flatten && rollup > 0) {
        return session(AttributeUtils.getDefault(), weight.children(searcher));
      } else {
        return AttributeUtils.getDefault();
      }
    } else {
      return AttributeUtils.getDefault();
    }
  }
  
  @Override
  public ClauseFilter filter(LeafReaderContext context) throws IOException {
    // Parents use the primary-key cursor of their own segment, while the collector reads
    // foreign-key cursors.
    OrdinalCursor cursor = primaryOrds[context.ord];
    if(hitcount > 0 && cursor.getValueCount() > 0 && cardinality != null) {
      // Multi-valued parents must test every ordinal they hold, so they need a different scorer
      // from the single-ordinal one.
      if(cursor.isMultiValue()) {
        return new MultiJoinScorer(cursor, cardinality);
      } else {
        return new EquiJoinScorer(cursor, cardinality);
      }
    } else {
      return null;
    }
  }

  @Override
  public Explanation explain(LeafReaderContext segment, int doc) throws IOException {
    List<Explanation> children = new ArrayList<Explanation>();

    ClauseFilter scorer = filter(segment);
    // Children are listed only if the parent actually passes the join; otherwise the explanation
    // has no child entries.
    if (scorer != null && scorer.add(doc)) {
      SegmentOffsets segments = searcher.getSegmentOffsets();
      // After resolve, this is the cursor that resolve set; getCursor builds a new one only when
      // none exists.
      JoinDocCursor cursor = getCursor();

      if (scorer instanceof EquiJoinScorer) {
        // Reuses the ordinal that add stored for this doc. Child ids are global until the
        // Integer.MAX_VALUE end marker, and each is mapped to its segment and made local by
        // subtracting docBase before the subquery weight explains it.
        for (int child = cursor.seek(((EquiJoinScorer)scorer).ordinal); child != Integer.MAX_VALUE; child = cursor.next()) {
          int childSegment = segments.getSegment(child);
          LeafReaderContext context = searcher.getIndexReader().getSegment(childSegment);
          Explanation detail = weight.explain(context, child - context.docBase);
          if (detail.isMatch()) {
            children.add(Explanation.match(detail.getValue(), "(CHILD DOC) docid=" + child, detail));
          } else {
            children.add(Explanation.noMatch("(CHILD DOC) docid=" + child, detail));
          }
        }
      } else if (scorer instanceof MultiJoinScorer) {
        MultiJoinScorer s = (MultiJoinScorer)scorer;
        // Steps through each ordinal of the parent document until nextOrd returns 0, then lists
        // the children of each ordinal as in the single-valued case.
        for (int ord = s.cursor.seekDocument(s.lastDoc); ord != 0; ord = s.cursor.nextOrd()) {
          for (int child = cursor.seek(ord); child != Integer.MAX_VALUE; child = cursor.next()) {
            int childSegment = segments.getSegment(child);
            LeafReaderContext context = searcher.getIndexReader().getSegment(childSegment);
            Explanation detail = weight.explain(context, child - context.docBase);
            if (detail.isMatch()) {
              children.add(Explanation.match(detail.getValue(), "(CHILD DOC) docid=" + child, detail));
            } else {
              children.add(Explanation.noMatch("(CHILD DOC) docid=" + child, detail));
            }
          }
        }
      }
    }

    return explain(children);
  }

  @Override
  public void getChildDocs(RemoteDocConsumer collector, int doc, boolean facet) throws IOException {
    if(context.accept(doc)) {
      // Rollup bounds delivery only for plain rollup requests; facet or flatten requests take all
      // children, and a rollup of 0 sends nothing.
      int limit = !facet && !flatten ? rollup : Integer.MAX_VALUE;
      if(limit > 0) {
        this.remoteChildren.collector = collector;
        int segmentId = offsets.getSegment(doc);
        // Converts the global id to a segment-local one. For example, with segment offsets 0 and
        // 1000, doc 1500 is in segment 1 as local doc 500.
        int segmentDoc = doc - offsets.getOffset(segmentId);
        // The translator tags each child found through the cursor with localPort before it reaches
        // the remote collector.
        primaryOrds[segmentId].collect(remoteChildren, cursor, segmentDoc, limit);
      }
    }
  }

  
  /**
   * Scores single-valued parents. add must run first for a doc, because it stores the ordinal that
   * score and explain read.
   */
  public final class EquiJoinScorer extends ClauseFilter {
    private final OrdinalCursor cursor;
    private final Cardinality cardinality;
    protected int ordinal;

    public EquiJoinScorer(OrdinalCursor cursor, Cardinality cardinality) {
      this.cursor = cursor;
      this.cardinality = cardinality;
    }

    @Override
    public float score() {
      return scores.get(cardinality, ordinal);
    }
    
    @Override
    public boolean add(int doc)  {
      ordinal = cursor.seekDocument(doc);
      // The clause operator decides the match from the ordinal's cardinality, for example whether
      // its count reaches the minimum.
      return clause.op.match(cardinality, ordinal);
    }
  }
  
  /**
   * Scores multi-valued parents. add records the doc so that score and explain can walk that doc's
   * ordinals again.
   */
  public final class MultiJoinScorer extends ClauseFilter {
    protected final OrdinalCursor cursor;
    private final Cardinality cardinality;
    protected int lastDoc = -1;
    public MultiJoinScorer(OrdinalCursor cursor, Cardinality cardinality) {
      this.cursor = cursor;
      this.cardinality = cardinality;
    }

    @Override
    public float score() {
      // The score is taken over all ordinals of lastDoc, so it is only meaningful after add for
      // the same doc.
      return scores.get(cardinality, cursor, lastDoc);
    }
    
    @Override
    public boolean add(int doc)  {
      lastDoc = doc;
      return clause.op.match(cardinality, cursor, doc);
    }
  }
  
  /**
   * Feeds subquery hits into the cardinality and score collectors. setSegment must come before
   * collect, because it selects the foreign-key cursor by segment ordinal.
   */
  private static final class ClauseCollector extends Collector {
    private final ScoreCollector scores;
    private final CardinalityCollector cardinality;
    private final OrdinalCursor[] vector;
    private OrdinalCursor current;
    private final SegmentOffsets offsets; 
    private int segmentId = -1;
    private ClauseCollector(CardinalityCollector cardinality, ScoreCollector scores, OrdinalCursor[] vector, SegmentOffsets offsets) {
      this.cardinality = cardinality;
      this.scores = scores;
      this.vector = vector;
      this.offsets = offsets;
    }
    
    @Override
    public void setScorer(Scorer value) throws IOException {
      super.setScorer(value);
      // Forwards the scorer so the score collector can read the subquery score of each collected
      // doc.
      scores.setScorer(value);
    }
    
    @Override
    public void setSegment(LeafReaderContext context) throws IOException {
      segmentId = context.ord;
      current = vector[segmentId];
    }
    
    @Override
    public void collect(int doc) throws IOException {      
      // The segment's foreign-key cursor finds the doc's ordinals and updates the counts and
      // scores under those ordinals.
      current.collect(cardinality, scores, segmentId, doc);
    }
  }
  
  /**
   * Adapts the local DocConsumer callback to a RemoteDocConsumer by adding the port to each doc;
   * collector must be set before use, as getChildDocs does.
   */
  private static final class RemoteDocTranslator implements DocConsumer {
    private final int port;
    protected RemoteDocConsumer collector = null;
    public RemoteDocTranslator(int port) {
      this.port = port;
    }
    @Override
    public void addDoc(int doc) throws IOException {
      collector.addDoc(port, doc);
    }
  }
  
}
