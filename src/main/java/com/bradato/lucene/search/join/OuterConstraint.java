package com.bradato.lucene.search.join;

import com.bradato.lucene.document.CacheMode;
import com.bradato.lucene.document.DocumentBuilder;
import com.bradato.lucene.document.FieldArgument;
import com.bradato.lucene.document.FieldFilter;
import com.bradato.lucene.search.BradatoSearcher;
import com.bradato.lucene.search.query.BradatoQuery;
import com.bradato.lucene.util.DocConsumer;
import com.bradato.lucene.util.Flushable;
import com.bradato.lucene.util.Flushables;
import com.bradato.lucene.util.NullDocConsumer;
import com.bradato.sdk.search.fields.FieldExpression;

import java.io.IOException;

import org.apache.lucene.index.LeafReaderContext;

/**
 * An outer constraint. This applies a primary constraint to the parent document field in a join clause.
 */
final class OuterConstraint {

  private final DocumentBuilder builder;
  private final Flushable sink;
  private final FieldFilter constraint = new FieldFilter();

  /**
   * Create a new outer constraint.
   * @param searcher The searcher.
   * @param field The primary constraint.
   * @throws IOException if an error occurs.
   */
  public OuterConstraint(BradatoSearcher searcher, FieldExpression field) throws IOException {
    // The builder and argument wiring are created once per constraint; only the per-segment
    // consumer changes as segments are visited.
    this.builder = searcher.getDocumentBuilder(CacheMode.FIELD);
    FieldArgument arg = builder.newArgument(field);
    // The argument reports into the shared constraint filter, so accept() reflects the last
    // document fed through the sink.
    arg.setParent(constraint, 0);
    this.sink = Flushables.resolve(arg.getSink());
  }

  /**
   * Apply the outer constraint to the clause filter.
   * @param segment The current segment.
   * @param filter The clause filter.
   * @return The constrained clause filter, or null if the segment has no values.
   * @throws IOException if an error occurs.
   */
  public ClauseFilter apply(LeafReaderContext segment, ClauseFilter filter) throws IOException {
    // A null consumer means this segment holds no values for the constrained field, so the caller
    // gets null instead of a filter.
    DocConsumer consumer = builder.resolve(segment);
    if (consumer != null) {
      return new OuterClauseFilter(filter, consumer);
    } else {
      return null;
    }
  }
  
  /**
   * Apply the outer constraint to the term dispatcher.
   * @param base The base dispatcher.
   * @return The constrained dispatcher.
   */
  public TermDispatcher apply(TermDispatcher base) {
    // Dispatchers always get wrapped; a segment without values is handled later in setSegment
    // through a null consumer.
    return new OuterConstraintDispatcher(base); 
  }
  
  /** Clause filter that applies an outer constraint. */
  private final class OuterClauseFilter extends ClauseFilter {

    private final DocConsumer consumer;
    private final ClauseFilter filter;
    
    public OuterClauseFilter(ClauseFilter filter, DocConsumer consumer) {
      this.filter = filter;
      this.consumer = consumer;
    }

    @Override
    public float score() {
      return filter.score();
    }
    
    @Override
    public boolean add(int docId) throws IOException {
      // Order matters: the document must be added and the sink flushed before accept() reads the
      // constraint state for this document.
      consumer.addDoc(docId);
      sink.flush();
      if (constraint.accept()) {
        // The wrapped filter is only asked once the outer constraint accepts, so rejected
        // documents never reach it.
        return filter.add(docId);
      } else {
        return false;
      }
    }
    
  }

  /** Term dispatcher that applies an outer constraint. */
  private class OuterConstraintDispatcher extends TermDispatcher {

    private final TermDispatcher base;
    private DocConsumer consumer = null;
    
    public OuterConstraintDispatcher(TermDispatcher base) {
      this.base = base;
    }

    @Override
    public BradatoQuery filter(BradatoQuery query) {
      return base.filter(query);
    }

    @Override
    public boolean isSegmentValid(int segmentId) {
      return base.isSegmentValid(segmentId);
    }

    @Override
    public void setSegment(LeafReaderContext segment) throws IOException {
      base.setSegment(segment);
      // NullDocConsumer stands in when the segment has no values, so dispatch never needs a null
      // check.
      consumer = NullDocConsumer.resolve(builder.resolve(segment));
    }

    @Override
    public void dispatch(int docId, float score) throws IOException {
      // Same add, flush, then accept order as the clause filter; skipping the flush would test the
      // previous document's values.
      consumer.addDoc(docId);
      sink.flush();
      if (constraint.accept()) {
        base.dispatch(docId, score);
      }
    }
    
  }
  
}
