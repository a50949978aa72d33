/*
 * Records root document hits as one bit per document in a per-segment FixedBitSet, keyed by
 * segment-local id, and drops the scores passed to add. A scorer is built only for segments that
 * got at least one add. It walks the set bits in ascending order, and because RootDocsScorer
 * leaves both score fields at zero, it always scores 0.
 */
package com.bradato.lucene.search.join;

import com.bradato.lucene.search.BradatoSearcher;
import com.bradato.lucene.search.query.QueryExplain;
import com.bradato.lucene.util.SegmentOffsets;
import com.bradato.lucene.util.resources.Resources;

import java.io.IOException;

import org.apache.lucene.search.DocIdSetIterator;
import org.apache.lucene.util.BitSetIterator;
import org.apache.lucene.util.FixedBitSet;

/**
 * Simple {@link RootDocs} implementation which records matching root ids using a {@link FixedBitSet} for each
 * segment.
 */
final class RootDocsList extends RootDocs {

  private final SegmentOffsets offsets;
  private final FixedBitSet[] collectors;
  /**
   * Marks the segments that received an add, so scorer can return null for the others without
   * scanning their bits.
   */
  private final boolean[] segments;

  public RootDocsList(BradatoSearcher searcher) {
    int count = searcher.getIndexReader().size();
    this.offsets = searcher.getSegmentOffsets();
    this.segments = new boolean[count];
    this.collectors = new FixedBitSet[count];
    for (int i = 0; i < count; i++) {
      collectors[i] = searcher.getResources().newBitSet(offsets.maxDoc(i));
    }
  }

  @Override
  public void add(int doc, float score, float childScore) {
    final int segmentId = offsets.getSegment(doc);
    // Global ids become segment-local by subtracting the segment's offset; for example, with
    // offset 100, doc 105 sets bit 5.
    collectors[segmentId].set(doc - offsets.getOffset(segmentId));
    segments[segmentId] = true;
  }

  @Override
  public RootDocsScorer scorer(int segmentId) {
    if (segments[segmentId]) {
      return new BitSetScorer(collectors[segmentId]);
    }

    return null;
  }

  private static final class BitSetScorer extends RootDocsScorer {

    private final DocIdSetIterator iter;

    public BitSetScorer(FixedBitSet bits) {
      iter = new BitSetIterator(bits, 0L);
    }

    @Override
    public final int nextDoc() throws IOException {
      return doc = iter.nextDoc();
    }

    @Override
    public final int advance(int target) throws IOException {
      return doc = iter.advance(target);
    }
  }

  @Override
  public QueryExplain explain() {
    long memSize = 0;
    for (int i = 0; i < collectors.length; i++) { //NOSONAR - prefer basic "for" loop
      // Every segment's bit set counts, even those never touched, because all of them are
      // allocated up front.
      memSize += Resources.sizeOfBitSet(collectors[i]);
    }
    QueryExplain explain = new QueryExplain();
    explain.addMemoryUsage("mem-usage", memSize);
    return explain;
  }
}
