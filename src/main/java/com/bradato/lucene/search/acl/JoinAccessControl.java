/*
 * Keeps documents whose join-key ordinals match a set computed from the ACL query. On its first
 * call, resolve searches the ACL query under the context captured at construction. A JoinCollector
 * marks each matching document's ordinals in an OrdinalBits sized to the join cache's maximum
 * ordinal. scorer then wraps each segment's scorer, so a document passes only when its cursor
 * values agree with those bits. resolve must run before scorer, since the bits are null until
 * then.
 */
package com.bradato.lucene.search.acl;

import com.bradato.lucene.search.BradatoSearcher;
import com.bradato.lucene.search.Collector;
import com.bradato.lucene.search.join.cardinality.OrdinalBits;
import com.bradato.lucene.search.query.BradatoQuery;
import com.bradato.lucene.search.query.BradatoWeight;
import com.bradato.lucene.search.query.RefineScorer;
import com.bradato.lucene.search.query.WeightContext;
import com.bradato.lucene.util.SegmentOffsets;
import com.bradato.lucene.util.ordinal.OrdinalCursor;
import com.bradato.lucene.util.ordinal.SearcherTerms;

import java.io.IOException;

import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.search.Scorer;
import org.apache.lucene.util.Bits;

public class JoinAccessControl extends AccessControlContext {
  private final SearcherTerms ordinals;
  private final AccessControlContext acl;

  private OrdinalBits cardinality = null;
  private final BradatoQuery query;

  public JoinAccessControl(BradatoSearcher searcher, String key, BradatoQuery query) throws IOException {
    // Captures whatever context is installed at construction; the ACL query's own search is
    // restricted by it.
    this.acl = searcher.getAccessControl();
    this.ordinals = searcher.getJoinCache(key);
    this.query = query;
  }

  @Override
  public void resolve(BradatoSearcher searcher) throws IOException {
    // Computed once; later resolve calls reuse the same bits.
    if(cardinality == null) {
      cardinality = new OrdinalBits(searcher.getResources(), ordinals.maxOrd());

      BradatoWeight weight = query.createWeight(searcher, WeightContext.getInstance(), 0);
      searcher.search(weight, acl, new JoinCollector(cardinality, ordinals, searcher.getSegmentOffsets()));
    }
  }

  @Override
  public final Scorer scorer(final BradatoWeight weight, final LeafReaderContext context, Bits acceptDocs) throws IOException {
    OrdinalCursor cursor = ordinals.cursor(context.ord);
    // A segment with no join values can't match, so it returns null and is skipped entirely.
    if(cursor.getValueCount() > 0) {
      Scorer scorer = weight.scorer(context, acceptDocs);
      if(scorer != null) {
        return new JoinScorer(scorer, cursor, cardinality);
      }
    }
    return null;
  }

  private static final class JoinScorer extends RefineScorer {
    private final OrdinalBits cardinality;
    private final OrdinalCursor cursor;

    public JoinScorer(Scorer scorer, OrdinalCursor cursor, OrdinalBits cardinality) {
      super(scorer);
      this.cursor = cursor;
      this.cardinality = cardinality;
    }

    @Override
    protected boolean match(int doc) {
      return cardinality.equalTo(cursor, doc);
    }
  }

  /**
   * setSegment must be called before collect: it records the segment ordinal and opens that
   * segment's cursor, and collect marks the document's ordinals under that segment.
   */
  private static final class JoinCollector extends Collector {
    private final SearcherTerms vector;
    private final OrdinalBits cardinality;
    private OrdinalCursor cursor;

    private int segmentId = -1;

    private JoinCollector(OrdinalBits cardinality, SearcherTerms vector, SegmentOffsets offsets) {
      this.cardinality = cardinality;
      this.vector = vector;
    }

    @Override
    public void setSegment(LeafReaderContext context) throws IOException {
      this.segmentId = context.ord;
      this.cursor = this.vector.cursor(this.segmentId);
    }

    @Override
    public void collect(int doc) throws IOException {
      this.cursor.collect(this.cardinality, this.segmentId, doc);
    }
  }

}
