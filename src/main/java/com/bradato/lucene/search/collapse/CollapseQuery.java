/*
 * Wraps an inner query so that results collapse to one document, or a rolled-up set, per value of
 * a single-valued field. createWeight chooses one of two weights. The plain weight filters while
 * scoring: a bitset shared by all of its scorers lets only the first document seen for each key
 * through. The full weight runs the inner query once through a GroupByCollector when it is first
 * resolved, keeps the chosen documents per segment along with their sort and cardinality, and then
 * uses them to serve scorers, child attributes and facet rows.
 */
package com.bradato.lucene.search.collapse;

import com.bradato.lucene.document.DocumentBuilder;
import com.bradato.lucene.search.BradatoSearcher;
import com.bradato.lucene.search.QueryFlags;
import com.bradato.lucene.search.acl.AccessControlContext;
import com.bradato.lucene.search.attributes.AttributeCollector;
import com.bradato.lucene.search.attributes.AttributeUtils;
import com.bradato.lucene.search.attributes.CollapseAttributes;
import com.bradato.lucene.search.attributes.CollapseChildren;
import com.bradato.lucene.search.attributes.RecursiveCollapseChildren;
import com.bradato.lucene.search.join.ChildDocs;
import com.bradato.lucene.search.join.MultiJoinDocsEnum;
import com.bradato.lucene.search.join.cardinality.Cardinality;
import com.bradato.lucene.search.query.BradatoQuery;
import com.bradato.lucene.search.query.BradatoWeight;
import com.bradato.lucene.search.query.QueryExplain;
import com.bradato.lucene.search.query.RefineQuery;
import com.bradato.lucene.search.query.RefineScorer;
import com.bradato.lucene.search.query.RefineWeight;
import com.bradato.lucene.search.row.NullRowEnum;
import com.bradato.lucene.search.row.RowContext;
import com.bradato.lucene.search.row.RowEnum;
import com.bradato.lucene.search.row.RowSink;
import com.bradato.lucene.search.row.TreeCollector;
import com.bradato.lucene.search.sort.DocumentSort;
import com.bradato.lucene.util.ordinal.OrdinalCursor;
import com.bradato.lucene.util.ordinal.SearcherTerms;
import com.bradato.sdk.BradatoIOException;
import com.bradato.sdk.error.SchemaError;
import com.bradato.sdk.error.SearchEngineError;
import com.bradato.sdk.search.FieldCollapse;
import com.bradato.sdk.search.Sort;
import com.bradato.util.ModelStringUtils;
import com.bradato.util.ObjectUtils;

import java.io.IOException;
import java.util.List;
import java.util.Set;

import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.search.Explanation;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Scorer;
import org.apache.lucene.util.Bits;
import org.apache.lucene.util.FixedBitSet;

@SuppressWarnings("squid:S2160")
public class CollapseQuery extends RefineQuery {
  private String field;
  private Sort order;
  /**
   * Holds the requested row count minus one, i.e. the number of extra rows rolled up under each
   * group leader.
   */
  private int rollup;
  private boolean facet;
  
  private CollapseQuery(String field, BradatoQuery query) throws BradatoIOException {
    super(query);
    
    if (field == null)
      throw new BradatoIOException(SchemaError.UNKNOWN_FIELD_ERROR, "Field Collapsing: Field not specified");
    
    this.field = field;
  }
  
  public CollapseQuery(FieldCollapse source, BradatoQuery query) throws BradatoIOException {
    this(source.getField(), query);
    
    // For example, a request for 3 rows gives rollup 2, and a request for 1 row gives 0, which
    // means no rollup.
    this.rollup = source.getRows() - 1;
    this.facet = source.isFacet();
    
    List<Sort> sort = source.getSort();

    // A null or empty sort list leaves order null, which later means relevance order, descending;
    // more than one sort level is rejected.
    if (sort != null && sort.size() != 0) {
      if (sort.size() != 1)
        throw new BradatoIOException(SearchEngineError.UNSUPPORTED_SORT, "Default Field Collapsing does not support multi-level sort");
      
      this.order = sort.get(0);
    } else {
      this.order = null;
    }
  }
  
  @Override
  public void extractTerms(ScoreTermCollector collector) throws IOException {
    // Terms are gathered from the inner query only when the boost is non-zero.
    if (getBoost() != 0.0f)
      getSearchQuery().extractTerms(collector);
  }
  
  @Override
  public void traverse(Set<QueryFlags> flags, Set<String> tables) {
    super.traverse(flags, tables);
    // Collapsing compares documents across segments, so the query is marked as multi-segment.
    flags.add(QueryFlags.MULTI_SEGMENT);
  }
  
  @Override
  public BradatoWeight createWeight(IndexSearcher searcher, int flags) throws IOException { 
    boolean deepFacet = QueryFlags.FACET.isSet(flags) && facet;
    // Rollup applies only when the caller asks for children; otherwise the limit is 0.
    int rollupLimit = (QueryFlags.CHILDREN.isSet(flags)) ? rollup : 0;
    
    // The full weight is needed only for deep facets, rollup or an explicit order; the plain
    // first-seen filter covers everything else.
    if (deepFacet || rollupLimit != 0 || order != null) {
      // Scores are requested whenever grouping ranks by relevance, that is, when there is no order
      // or the order is a relevancy sort.
      int queryFlags = (order == null || order.isRelevancySort()) ? QueryFlags.SCORE.set(flags) : flags;
      BradatoWeight weight = super.createWeight(searcher, queryFlags);
      return new CollapseWeight(BradatoSearcher.valueOf(searcher), weight, rollupLimit, deepFacet);
    }
    
    return new SimpleCollapseWeight(BradatoSearcher.valueOf(searcher), super.createWeight(searcher, flags));
  }
  
  @Override
  public String toString(String defaultField) {
    StringBuilder buffer = new StringBuilder();
    buffer.append("GROUPBY(").append(super.toString(defaultField));
    buffer.append(", on=").append(field);
    buffer.append(", rollup=").append(rollup);
    buffer.append(", facet=").append(facet);
    
    if (order != null) {
      buffer.append(", order=");
      buffer.append(ModelStringUtils.quote(order.toString()));
    }
    
    buffer.append(')');
    return buffer.toString();
  }
  
  @Override
  public int hashCode() {
    // Only the field is mixed in here, while equals also checks facet, rollup and order; objects
    // that are equal still get equal hashes.
    return super.hashCode() ^ field.hashCode();
  }
  
  @Override
  public boolean equals(Object o) {
    if (o instanceof CollapseQuery && super.equals(o)) {
      CollapseQuery other = (CollapseQuery) o;
      return (this.facet == other.facet) && (this.rollup == other.rollup) && 
             (this.field.equals(other.field)) && 
             (ObjectUtils.equals(order, other.order));
    }
    
    return false;
  }
  
  @Override
  public CollapseQuery clone() {
    return (CollapseQuery) super.clone();
  }
  
  private final class SimpleCollapseWeight extends RefineWeight {
    private final SearcherTerms terms;
    /**
     * One bitset per weight, shared by every segment scorer it creates, so a key taken in one
     * segment is refused in the others.
     */
    private FixedBitSet blacklist;
    private final AccessControlContext acl; 
    
    public SimpleCollapseWeight(BradatoSearcher searcher, BradatoWeight weight) throws IOException {
      super(CollapseQuery.this, weight);
      this.acl = searcher.getAccessControl();
      this.terms = getJoinCache(searcher, field);
      // The bitset is sized one larger than the term count so that each ordinal can be used
      // directly as a bit index.
      this.blacklist = searcher.getResources().newBitSet(terms.size() + 1);
    }
    
    @Override
    public int flags() {
      return QueryFlags.COLLAPSE.set(weight.flags());
    }
    
    @Override
    public CollapseAttributes collapse(BradatoSearcher searcher) throws IOException {
      return new CollapseAttributes(terms);
    }

    @Override
    public QueryExplain explain() {
      return weight.explain();
    }
    
    @Override
    public void resolve(BradatoSearcher searcher) throws IOException {
      acl.resolve(searcher);
      weight.resolve(searcher);
    } 
  
    @Override 
    public Scorer scorer(LeafReaderContext context, Bits acceptDocs) throws IOException {          
      // The access-control context wraps the inner weight's scorer; a null result means nothing in
      // this segment matches.
      Scorer scorer = acl.scorer(weight, context, acceptDocs);
      
      if (scorer != null)
        return new SimpleCollapseScorer(scorer, terms.cursor(context.ord), blacklist);
      return null;
    }

    @Override
    public Explanation explain(LeafReaderContext context, Bits acceptDocs, int doc) throws IOException {
      return weight.explain(context, acceptDocs, doc);
    }
  }
  
  private static final class SimpleCollapseScorer extends RefineScorer { 
    private final FixedBitSet blacklist;
    private final OrdinalCursor cursor;
    
    public SimpleCollapseScorer(Scorer scorer, OrdinalCursor cursor, FixedBitSet blacklist) {
      super(scorer);
      this.cursor = cursor;
      this.blacklist = blacklist;
    }
    
    @Override
    protected boolean match(int doc) throws IOException {
      int ord = cursor.seekDocument(doc);
      
      // Ordinal 0 is the no-value key and is never collapsed, so every document without a value
      // passes.
      if (ord == 0)
        return true;
      else if (blacklist.get(ord))
        return false;
      
      // The first document seen for a key claims it, and every later document with the same key is
      // rejected.
      blacklist.set(ord);
      return true;
    }
  }
      
  private SearcherTerms getJoinCache(BradatoSearcher searcher, String field) throws IOException {
    // Collapsing needs exactly one key per document, so multivalued fields are rejected here and
    // by both weights.
    SearcherTerms cache = searcher.getJoinCache(field);
    if (cache.isMultiValue())
      throw new BradatoIOException(SearchEngineError.FIELD_UNSUPPORTED, "Field '%s' does not support field collapsing: multivalue fields not supported", field); 

    return cache;
  }
  
  private class CollapseWeight extends RefineWeight {
    private final BradatoSearcher searcher;
    private final int rollupLimit;
    private final SearcherTerms keys;
    private final AccessControlContext acl; 
    
    private final boolean deepFacet;    
    /**
     * docs, sort and cardinality are all null until resolve runs its single search; every method
     * that reads them relies on resolve having run first.
     */
    private SegmentDocs[] docs;
    private DocumentSort sort;
    private Cardinality cardinality = null;

    public CollapseWeight(BradatoSearcher searcher, BradatoWeight weight, int rollupLimit, boolean deepFacet) throws IOException {
      super(CollapseQuery.this, weight);
      this.searcher = searcher;
      this.acl = searcher.getAccessControl();
      this.rollupLimit = rollupLimit;  
      this.keys = getJoinCache(searcher, field);
      this.deepFacet = deepFacet;
    }
    
    @Override
    public int flags() {
      int flags = QueryFlags.COLLAPSE.set(weight.flags());
      
      if (deepFacet)
        return QueryFlags.FACET_CHILDREN.set(flags);
      
      return flags;
    }
    
    private GroupByComparator getComparator(BradatoSearcher searcher) throws IOException {
      // No order means relevance order, descending; a relevancy sort uses its own direction; any
      // other sort is compared by field values.
      if (order == null)
        return new DefaultComparator(searcher, true); 
      else if (order.isRelevancySort())
        return new DefaultComparator(searcher, order.isDescending());          

      return new OrderComparator(searcher, order);
    }
    
    private GroupByCollector getCollector(BradatoSearcher searcher) throws IOException {
      // Without facets or a positive rollup, only one leader per key is needed; otherwise the
      // rollup collector is used.
      if (!facet && rollupLimit <= 0)
        return new DefaultCollector(searcher, keys, getComparator(searcher));
      
      return new RollupCollector(searcher, keys, getComparator(searcher));
    }
    
    @Override
    public QueryExplain explain() {
      return weight.explain();
    }
    
    @Override
    public void resolve(BradatoSearcher searcher) throws IOException {
      // The null check on docs makes the inner search run only once per weight, however many
      // scorers or attributes ask for it.
      if (docs == null) {
        weight.resolve(searcher);
        
        GroupByCollector collector = getCollector(searcher);
        
        // Search with the inner weight
        searcher.search(weight, acl, collector);
  
        docs = collector.getDocuments();
        // The sort and cardinality are both derived from the per-segment documents that the
        // collector kept.
        sort = collector.getSort(docs);
        cardinality = collector.getCardinality(docs);
      }
    }

    @Override
    public CollapseAttributes collapse(BradatoSearcher searcher) throws IOException {
      resolve(searcher);
      return new CollapseAttributes(keys, sort);
    }
    
    @Override
    public AttributeCollector createChildren(BradatoSearcher searcher) throws IOException {
      AttributeCollector attributes = super.createChildren(searcher);
          
      if (rollupLimit > 0) {
        // When the inner query already yields children, the collapse children are chained after
        // them and nest them recursively; otherwise only the collapsed group members are returned
        // as children, up to rollupLimit.
        if (attributes.containsChildren())
          return AttributeUtils.chain(attributes, new RecursiveCollapseChildren(sort, keys, cardinality.cursor(), attributes, rollupLimit));
        return new CollapseChildren(sort, keys, cardinality.cursor(), rollupLimit);
      }
      
      return attributes;
    }
    
    @Override
    public RowEnum createRows(BradatoSearcher searcher, RowEnum.View view) throws IOException {
      RowEnum nextLevel = super.createRows(searcher, view);
      
      // Create next level row enumerator
      if (deepFacet && view == RowEnum.View.FACET) {
        ChildDocs childDocs = new MultiJoinDocsEnum(keys, cardinality.cursor(), searcher.getLocalPort());

        return new CollapseRowEnum(childDocs, nextLevel);
      }

      return nextLevel;
    }
    
    @Override
    public Scorer scorer(LeafReaderContext segment, Bits acceptDocs) throws IOException {
      resolve(searcher);
      
      // The segment ordinal indexes the per-segment results kept by resolve, so the scorer only
      // replays the documents that were chosen.
      return docs[segment.ord].scorer(acceptDocs);
    }

    @Override
    public Explanation explain(LeafReaderContext context, Bits acceptDocs, int doc) throws IOException {
      return weight.explain(context, acceptDocs, doc);
    }
  }
  
  /**
   * Adds one facet level: for each root it lists the documents collapsed under it and passes each
   * of them down to the next level.
   */
  public final class CollapseRowEnum extends RowEnum {
    private final RowEnum nextLevel;
    private final ChildDocs docs;
       
    public CollapseRowEnum(ChildDocs docs, RowEnum nextLevel) {
      this.docs = docs;
      // A missing next level is replaced by a NullRowEnum so that facet and getDepth can always
      // delegate.
      this.nextLevel = (nextLevel != null) ? nextLevel : new NullRowEnum();
    }
    
    @Override
    public RowEnum optimize(DocumentBuilder context) {
      // The child-document source is shared with the new instance, and only the next level is
      // optimized.
      return new CollapseRowEnum(this.docs, this.nextLevel.optimize(context));
    }
        
    @Override
    public int getDepth() {
      return nextLevel.getDepth() + 1;
    }
    
    /**
     * This level adds no rows of its own and only takes part in faceting.
     */
    @Override
    public void resolve(RowSink docSink, RowSink rowSink, RowContext context, int offset) { }
    
    @Override
    public void seek(int port, int root) throws IOException {    
    }
    
    @Override
    public void flushRow(float score) throws IOException {
      // Do nothing
    }
    
    @Override
    public void facet(TreeCollector sink, int port, int root) throws IOException {
      // seek returns false when the root has no collapsed documents, in which case nothing is
      // added.
      if (docs.seek(root)) {
        do {  
          int p = docs.port();
          int d = docs.doc();
                
          // Each collapsed document is added as a (port, doc) pair at level 0, and the next level
          // is faceted from that document.
          sink.addDoc(0, p, d);
          nextLevel.facet(sink, p, d);
        } while(docs.next());
      }
    }
  }
}
