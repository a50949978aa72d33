/*
 * Wraps another BradatoCollector. Each matching root document goes first to that collector, then
 * to a per-segment chain of consumers for facet doc ids, facet field documents, random sampling
 * and child-row traversal. The constructor decides which consumers exist from which of facetDocs,
 * facetFields and rows are non-null, setSegment rebuilds the chain for each segment, and
 * collect(int) feeds it while timing the work. After the search, collect(searcher, query,
 * response) lets the wrapped collector finish, attaches facet doc ids, replays sampled docs,
 * builds facet responses and records counts and time in the searcher's explain. postSearch and
 * postCollect return SYNC when facet doc ids or facet fields are present, respectively.
 */
package com.bradato.lucene.search;

import com.bradato.lucene.document.DocumentBuilder;
import com.bradato.lucene.search.facet.FacetBuilder;
import com.bradato.lucene.search.query.BradatoWeight;
import com.bradato.lucene.search.query.QueryExplain;
import com.bradato.lucene.search.row.RowContext;
import com.bradato.lucene.search.row.RowDocumentBuilder;
import com.bradato.lucene.search.row.RowEnum;
import com.bradato.lucene.search.row.TreeCollector;
import com.bradato.lucene.session.Session;
import com.bradato.lucene.util.DocConsumer;
import com.bradato.lucene.util.DocConsumerChain;

import java.io.IOException;
import java.util.Random;

import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.search.Scorer;

/**
 * An BradatoCollector used to query for facet values.
 */
public final class FacetCollector extends BradatoCollector {

  private final BradatoCollector collector;
  private final RowEnum rows;
  private final DocumentBuilder document;
  private final FacetContext facetFields;
  private final FacetHits facetDocs;
  private final TreeCollector childDocs;
  /**
   * Global doc ids (docBase plus segment doc) kept by sampling; null when the sample size is 0.
   * Only the first sampleDocCount slots hold values.
   */
  private final int[] sampleDocs;
  /**
   * Seeded from the facet context, so a given seed yields the same sample for the same doc order;
   * null without facet fields.
   */
  private final Random random;
  private int sampleDocCount = 0;
  private int localPort = 0;
  /**
   * Set by setSession; FacetChildCollector uses it to send child doc ids that belong to another
   * port.
   */
  private Session session = null;
  private DocConsumer segmentDocs = null;
  private int rootDocCount = 0;
  private int childDocCount = 0;
  /**
   * Covers facet, grouping and facet-building work only, not the wrapped collector's own collect;
   * it is reported as "time" in the facet explain.
   */
  private long elapsedNanos = 0;

  /**
   * Top-level result collector.  Will attempt to insert facet value, grouping, sampling and result
   * field collector(s) as needed.
   *
   * @param collector to wrap.
   * @param facetDocs a collector for facet doc-ids.
   * @param facetFields facet field collectors.
   * @param rows child rows to traverse.
   * @throws IOException
   */
  public FacetCollector(final BradatoCollector collector, final FacetHits facetDocs, final FacetContext facetFields, final RowEnum rows) throws IOException {
    this.collector = collector;
    this.facetFields = facetFields;
    this.facetDocs = facetDocs;
    this.document = facetFields != null ? facetFields.getAllDocs() : null;
    this.random = facetFields != null ? new Random(facetFields.getSeed()) : null;
    // Rows are optimized against the field document only when there is no facetDocs; otherwise
    // they are kept exactly as given.
    if (facetDocs == null && this.document != null && rows != null) {
      this.rows = rows.optimize(this.document);
    } else {
      this.rows = rows;
    }
    final int sampleSize = this.facetFields != null ? this.facetFields.getSampleSize() : 0;
    // A sample size of 0 leaves sampleDocs null, so no SampleDocCollector is ever added.
    this.sampleDocs = sampleSize != 0 ? new int[sampleSize] : null;
    if (this.rows != null) {
      // With child rows, each child goes to facet doc ids, to field documents, or to both through
      // ChildDispatcher, depending on which of facetDocs and document exist. If neither exists,
      // childDocs stays null and no child traversal happens.
      final TreeCollector facetChildDocs = this.facetDocs != null ? new FacetChildCollector() : null;
      final TreeCollector fieldChildDocs = this.document != null ? new FieldChildCollector(this.rows, this.document) : null;
      if (fieldChildDocs != null && facetChildDocs != null) {
        this.childDocs = new ChildDispatcher(facetChildDocs, fieldChildDocs);
      } else if (facetChildDocs != null) {
        this.childDocs = facetChildDocs;
      } else {
        this.childDocs = fieldChildDocs;
      }
    } else {
      this.childDocs = null;
    }
  }

  @Override
  public void setSession(final Session session) {
    this.collector.setSession(session);
    this.session = session;
    // The session is read without a null check. localPort is later used to tell local child docs
    // from those sent to other ports.
    this.localPort = this.session.getLocalPort();
  }

  @Override
  public void setScorer(final Scorer scorer) throws IOException {
    super.setScorer(scorer);
    // The same scorer is passed on so the wrapped collector scores the docs it is handed.
    collector.setScorer(scorer);
  }

  @Override
  public void setSegment(final LeafReaderContext segment) throws IOException {
    // Must set segment [must be set on the child collectors]
    collector.setSegment(segment);
    // The chain is rebuilt for each segment, and consumers are appended in a fixed order: facet
    // doc ids, field documents, sampler, child rows. If none apply it stays null.
    this.segmentDocs = null;
    // Add the facet doc ID collector
    if (this.facetDocs != null) {
      this.segmentDocs = this.facetDocs.getSegment(segment.ord);
    }
    // Add the facet field document collectors
    if (this.document != null) {
      this.segmentDocs = DocConsumerChain.valueOf(this.segmentDocs, this.document.resolve(segment));
    }  
    // Add the sampling document collector
    if (this.sampleDocs != null) {
      // docBase turns segment-relative ids into global ids for both the sampler and child
      // traversal.
      this.segmentDocs = DocConsumerChain.valueOf(this.segmentDocs, new SampleDocCollector(segment.docBase));
    }
    // Attach the result group collector
    if (this.childDocs != null) {
      this.segmentDocs = DocConsumerChain.valueOf(this.segmentDocs, new ChildDocCollector(this.childDocs, segment.docBase));
    }
  }

  @Override
  public void collect(int doc) throws IOException {
    // rootDocCount is raised before the chain runs, so the sampler's random range already counts
    // the current doc.
    collector.collect(doc);
    
    // Count root docs
    rootDocCount++;
    
    // Collect facet / grouping data
    long startTime = System.nanoTime();
    if (this.segmentDocs != null) segmentDocs.addDoc(doc);
    // Flushes the field values gathered for this root doc before the next root doc starts.
    if (this.document != null) document.flush();
    elapsedNanos += System.nanoTime() - startTime;
  }

  @Override
  public SyncMode postSearch() throws IOException {
    // The wrapped collector's postSearch still runs, but its sync mode is replaced by SYNC
    // whenever facet doc ids are collected.
    if (this.facetDocs != null) {
      collector.postSearch();
      return SyncMode.SYNC;
    } else {
      return collector.postSearch();
    }
  }

  @Override
  public void collect(final QuerySearcher searcher, final BradatoWeight query, final SearchDocs response) throws IOException {
    collector.collect(searcher, query, response);
    if (this.facetDocs != null) {
      response.setDocIdList(this.facetDocs.getDocs());
    }
    if (this.facetFields != null) {
      final long startTime = System.nanoTime();
      // Sampled docs are replayed after the search in slot order. Each goes to the sample
      // builder's root consumer, then through its child rows, then a flush, mirroring
      // collect(int).
      if (this.sampleDocs != null) {
        DocumentBuilder sampleContext = this.facetFields.getSampleDocs();
        DocConsumer sampleRoot = sampleContext.getDocConsumer(0);
        final TreeCollector sampleChildren = this.rows != null ? new FieldChildCollector(this.rows, sampleContext) : null;
        for (int i = 0; i < this.sampleDocCount; i++) {
          sampleRoot.addDoc(this.sampleDocs[i]);
          if (this.rows != null) {
            this.rows.facet(sampleChildren, this.localPort, this.sampleDocs[i]);
          }
          sampleContext.flush();
        }
      }
      // Each facet definition gets a builder from the searcher, collects into it, and its response
      // is added in the order the facets are defined.
      for (FacetContext.FacetDef f : this.facetFields.getFacets()) {
        FacetBuilder builder = searcher.getFacetBuilder(f.request, this.facetFields.isSegmented());
        f.collect(builder);
        response.addFacet(builder.toFacetResponse());
      }
      this.elapsedNanos += System.nanoTime() - startTime;
    }
    // Add metrics to search explain
    final QueryExplain explain = new QueryExplain();
    explain.addCounter("docs", this.rootDocCount);
    explain.addCounter("child-docs", this.childDocCount);
    explain.addTimeNanos("time", this.elapsedNanos);
    searcher.addExplain("facet", explain);
  }
  
  @Override
  public SyncMode postCollect() throws IOException {
    if (this.facetFields != null) {
      collector.postCollect();
      return SyncMode.SYNC;
    } else {
      return collector.postCollect();
    }
  }
  
  
  private final class SampleDocCollector implements DocConsumer {
    
    private final int docBase;
    
    public SampleDocCollector(final int docBase) {
      this.docBase = docBase;
    }

    @Override
    public void addDoc(final int doc) {
      // Populate each sample slot until we exceed capacity.
      if (sampleDocCount < sampleDocs.length) {
        sampleDocs[sampleDocCount] = docBase + doc;
        ++sampleDocCount;
      } else {
        // Replace a random slot with a collected document.
        final int j = random.nextInt(rootDocCount);
        if (j < sampleDocs.length) {
          sampleDocs[j] = docBase + doc;
        }
      }
    }
    
  }
  
  
  private final class ChildDocCollector implements DocConsumer {
    
    private final int docBase;
    private final TreeCollector children;
    
    public ChildDocCollector(final TreeCollector children, final int docBase) {
      this.children = children;
      this.docBase = docBase;
    }
    
    @Override
    public void addDoc(final int doc) throws IOException {
      // Walks this root doc's child rows from the local port and hands each child to the
      // configured TreeCollector.
      rows.facet(this.children, localPort, docBase + doc);
    }
    
  }  
  
  
  private final class FacetChildCollector implements TreeCollector {
    
    public FacetChildCollector() {}
    
    @Override
    public void addDoc(final int tableId, final int port, final int doc) 
    throws IOException {
      // Children on this port go straight into facetDocs; the rest are forwarded through the
      // session to their own port.
      if (port == localPort) {
        facetDocs.addDoc(doc);
      } else {
        session.sendFacetDoc(port, doc);
      }
    }
    
  }
  
  
  private final class FieldChildCollector implements TreeCollector {
      
    private final RowDocumentBuilder children;
    
    public FieldChildCollector(final RowEnum rows, final DocumentBuilder document) throws IOException {
      // The row context is made one level deeper than the row enumeration's depth.
      RowContext context = new RowContext(rows.getDepth() + 1);
      this.children = new RowDocumentBuilder(context, document);
    }
    
    @Override
    public void addDoc(final int tableId, final int port, final int doc) 
    throws IOException {
      this.children.addResultFields(tableId, port, doc);
      // Only field child collection raises this count, including during sample replay, which runs
      // before the explain counters are recorded. A run that collects only facet doc ids reports 0
      // child docs.
      childDocCount++;
    }
    
  }
  
  
  private static final class ChildDispatcher implements TreeCollector {
    
    private final TreeCollector first;
    private final TreeCollector second;
    
    public ChildDispatcher(final TreeCollector first, final TreeCollector second) {
      this.first = first;
      this.second = second;
    }
    
    @Override
    public void addDoc(final int tableId, final int port, final int doc) 
    throws IOException {
      // For each child, facet doc collection runs before field collection.
      this.first.addDoc(tableId, port, doc);
      this.second.addDoc(tableId, port, doc);
    }
    
  }

}
