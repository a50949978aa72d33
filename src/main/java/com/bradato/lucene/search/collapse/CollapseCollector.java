/*
 * Groups hits by the single-valued value of a collapse field and runs one nested collector for
 * each ordinal of that field. The constructor builds a nested collector for every ordinal. Each
 * segment then refreshes the ordinal cursor and the term names, and each hit goes to the collector
 * of its ordinal. When results are gathered, each group that got a hit appends its rows to the
 * shared SearchDocs, and the contiguous slice it added becomes one Dimension labelled with its
 * term.
 */
package com.bradato.lucene.search.collapse;

import com.bradato.lucene.search.BradatoCollector;
import com.bradato.lucene.search.QuerySearcher;
import com.bradato.lucene.search.ScoreDocCollector;
import com.bradato.lucene.search.SearchDocs;
import com.bradato.lucene.search.SearchDocsRequest;
import com.bradato.lucene.search.SortDocCollector;
import com.bradato.lucene.search.query.BradatoWeight;
import com.bradato.lucene.search.row.RowEnum;
import com.bradato.lucene.search.sort.SortInfo;
import com.bradato.lucene.session.Session;
import com.bradato.lucene.util.ordinal.OrdinalCursor;
import com.bradato.lucene.util.ordinal.SearcherTerms;
import com.bradato.sdk.BradatoIOException;
import com.bradato.sdk.error.SearchEngineError;
import com.bradato.sdk.search.Sort;

import java.io.IOException;
import java.util.Arrays;

import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.search.Scorer;

public final class CollapseCollector extends BradatoCollector {  
  /**
   * The constructor rejects a field with 1024 or more ordinals, so at most 1023 nested collectors
   * are ever built.
   */
  private static final int MAX_GROUPS = 1024;
  private final SearchDocsRequest.SearchAxis axis;
  private final QuerySearcher searcher;
  
  private final Sort [] sort;
  private final BradatoCollector[] groups;
  /**
   * Indexed by ordinal and set to true once that group has collected a doc; only these groups are
   * counted and emitted.
   */
  private final boolean[] filter;
  private final SearcherTerms ordinals;
  /**
   * Indexed by ordinal; the "" fill stays for any ordinal that no segment's collectTerms writes.
   */
  private final String[] terms;
  
  private OrdinalCursor cursor;
    
  public CollapseCollector(QuerySearcher searcher, SearchDocsRequest request, RowEnum tree) throws IOException {    
    this.searcher = searcher;
    this.axis = request.getCollapse();
    this.sort = axis.getSort();
    this.ordinals = searcher.getJoinCache(axis.getField());

    // maxOrd sizes all three per-ordinal arrays, and collect uses the cursor's ordinal directly as
    // the index.
    int totalGroups = ordinals.maxOrd();
    
    if (ordinals.isMultiValue())
      throw new BradatoIOException(SearchEngineError.FIELD_UNSUPPORTED, "Field '%s' does not support field collapsing: multivalue fields not supported", axis.getField());
    
    if (totalGroups >= MAX_GROUPS)
      throw new BradatoIOException(SearchEngineError.QUERY_LIMIT_EXCEEDED, "Field %s exceeds limit of %d unique values: %d", axis.getField(), MAX_GROUPS, totalGroups);
    
    filter = new boolean[totalGroups];
    groups = new BradatoCollector[totalGroups];
    terms = new String[totalGroups];

    Arrays.fill(terms, "");
    
    // A group's collector type is picked by getCollector: a row collector when a row tree is
    // given, otherwise a sort collector when the axis has sort entries, otherwise a score
    // collector, each limited to the axis row count.
    for (int i = 0;i < groups.length;i++) {
      groups[i] = getCollector(request, tree);
    }
  }
  
  @Override
  public void setSession(Session session) {
    for(BradatoCollector group : groups) {
      if (group != null) group.setSession(session);
    }
  }
    
  private BradatoCollector getCollector(SearchDocsRequest request, RowEnum tree) throws IOException {
    if (tree != null)
      return searcher.getRowCollector(request, tree, axis.getRows());
    
    if (sort.length > 0) 
      return new SortDocCollector(searcher, sort, new SortInfo(searcher, request, axis.getRows()));

    return new ScoreDocCollector(searcher.getResources(), axis.getRows());    
  }
  
  @Override
  public void setSegment(LeafReaderContext context) throws IOException {
    // The cursor is per segment and collect depends on it, so setSegment must run before any
    // collect in that segment.
    cursor = ordinals.cursor(context.ord);
    
    // Collect the terms in this segment
    cursor.collectTerms(terms);
    
    // Setup the nested collectors
    for (int i = 0; i < groups.length; i++) 
      groups[i].setSegment(context);
  }
  
  @Override
  public void setScorer(Scorer value) throws IOException {
    super.setScorer(value);
    
    for (int i = 0;i < groups.length;i++) 
      groups[i].setScorer(value);    
  }
  
  @Override
  public void collect(int doc) throws IOException {
    int ord = cursor.seekDocument(doc);
    // The hit goes only to its own group's collector; the scorer was already shared with all
    // groups in setScorer.
    groups[ord].collect(doc);
    filter[ord] = true;
  }
  
  private int getTotalGroups() {
    int totalGroups = 0;
    for (int i = 0;i < filter.length;i++) {
      if (filter[i]) totalGroups++;
    }
    return totalGroups;
  }
  
  @Override
  public SyncMode postSearch() throws IOException {
    SyncMode mode = SyncMode.NOSYNC;
    // Every group's postSearch is called, even after one has returned SYNC.
    for (BradatoCollector group : groups) {
      if (group.postSearch() == SyncMode.SYNC)
        mode = SyncMode.SYNC;
    }

    return mode;
  }

  @Override
  public void collect(QuerySearcher searcher, BradatoWeight weight, SearchDocs docs) throws IOException {
    int totalGroups = getTotalGroups();

    SearchDocs.Dimension[] dimensions = new SearchDocs.Dimension[totalGroups];

    int did = 0;
    int startOffset = 0;
    int endOffset = 0;
    
    for (int i = 0;i < groups.length;i++) {
      if (filter[i]) {
        // Totals and max score are reset before each group writes, so each group's dimension sees
        // only its own values.
        docs.setTotalRows(0L);
        docs.setMaxScore(0);
        groups[i].collect(searcher, weight, docs);
        // docs keeps growing across groups. For example, if group 2 adds 3 rows and group 5 adds
        // 2, the dimensions cover [0,3) and [3,5).
        endOffset = docs.size();
        
        dimensions[did] = new SearchDocs.Dimension(terms[i], docs, startOffset, endOffset);
        
        startOffset = endOffset;
        did++;
      }
    }

    // The total row count becomes the number of non-empty groups, not the number of documents.
    docs.setTotalRows(totalGroups);

    if (totalGroups > 0) {
      Arrays.sort(dimensions);
      // After sorting, the first dimension sets the overall max score; nothing is set when no
      // group had a hit.
      docs.setMaxScore(dimensions[0].getMaxScore());
      docs.setDimensions(dimensions);
    }   
  }

  @Override
  public SyncMode postCollect() throws IOException {
    SyncMode mode = SyncMode.NOSYNC;
    for (BradatoCollector group : groups) {
      if (group.postCollect() == SyncMode.SYNC)
        mode = SyncMode.SYNC;
    }

    return mode;
  }
}
