package com.bradato.lucene.search.sort;

import com.bradato.lucene.document.FieldExpressions;
import com.bradato.lucene.search.BradatoSearcher;
import com.bradato.lucene.util.ScoreDocQueue;
import com.bradato.sdk.search.Sort;
import com.bradato.sdk.search.fields.Constant;

import java.io.IOException;

/**
 * The primary document queue, uses the row and orderBy fields
 * to rank docid+score using the {@link SortComparator} field
 * comparator.
 */
public final class SortEntryQueue extends ScoreDocQueue {
  /**
   * Sorting by a constant makes every comparison tie, so order falls to the document id.
   */
  private static final Sort[] DEFAULT_SORT = { new Sort(new Constant(1), Sort.SortOrder.ASCENDING) };
  private final SortScorer scorer = new SortScorer();

  private final SortComparator[] fields;
  private final SortComparator comparator;
  private final Sort[] sort;
  private final boolean defaultLessThan;
  private final boolean defaultGreaterThan;

  private int docBase;
  private float maxScore = Float.NEGATIVE_INFINITY;

  public SortEntryQueue(BradatoSearcher searcher, final Sort[] sortRequest, SortInfo info) throws IOException {
    super(info.malloc, info.slots);

    /* without a sort request, sort by a constant in ascending order */
    this.sort = sortRequest.length > 0 ? sortRequest : DEFAULT_SORT;
    /* ties are broken by document id in the direction of the last sort field */
    if (this.sort[this.sort.length - 1].isDescending()) {
      this.defaultLessThan = true;
      this.defaultGreaterThan = false;
    } else {
      this.defaultLessThan = false;
      this.defaultGreaterThan = true;
    }

    SortComparator cmp = null;
    fields = new SortComparator[sort.length];
    for (int i = 0; i < sort.length; i++) {
      fields[i] = FieldExpressions.getSortComparator(searcher, info, sort[i]);
      if (fields[i] != null) {
        // Fields without a comparator are skipped but keep their position in fields, so getValues
        // returns an empty string for them.
        cmp = (cmp != null ? new MultiLevelSort(cmp, fields[i]) : fields[i]);
        fields[i].setScorer(scorer);
      }
    }
    if (cmp == null) {
      /* no sort field yielded a comparator: fall back to the constant sort */
      cmp = FieldExpressions.getSortComparator(searcher, info, DEFAULT_SORT[0]);
      cmp.setScorer(scorer);
    }
    this.comparator = cmp;
  }

  public float getMaxScore() {
    // Returns 0 when nothing was queued, instead of negative infinity.
    return size() > 0 ? maxScore : 0;
  }

  public void setSegment(final int segmentId, final int segmentOffset) throws IOException {
    this.docBase = segmentOffset;
    this.comparator.setSegment(segmentId, segmentOffset);
  }

  public String[] getValues(final int slot) {
    String[] values = new String[fields.length];
    for (int i = 0; i < this.fields.length; i++) {
      if (this.fields[i] != null)
        values[i] = this.fields[i].get(slot);
      else
        values[i] = "";
    }
    return values;
  }

  /**
   * maxScore covers every document offered, including ones the queue rejects.
   */
  public final void insert(final int doc, final float score) throws IOException {
    this.maxScore = Math.max(this.maxScore, score);
    this.scorer.score = score;
    // push returns a negative slot when the document was not kept; the top changes only when it
    // was.
    int slot = push(docBase + doc, score);
    if (slot > -1) {
      this.comparator.setTop(top());
    }
  }

  @Override
  protected void set(final int slot, final int doc, final float score) throws IOException {
    // Stored doc ids are global; the comparator gets the segment-local id by subtracting docBase.
    this.docs[slot] = doc;
    this.scores[slot] = score;
    this.comparator.set(slot, doc - docBase);
  }

  /* decides whether the document should replace the current top entry */
  @Override
  protected boolean replaceTop(final int doc, final float score) throws IOException {
    // A positive result means the top sorts after the document, so the document replaces it.
    int cmp = this.comparator.compareTop(doc - docBase);
    return cmp != 0 ? cmp > 0 : this.defaultLessThan;
  }

  @Override
  protected final boolean lessThan(final int slot1, final int slot2) {
    final int cmp = this.comparator.compare(slot1, slot2);
    if (cmp != 0) {
      // Greater sort values count as lower priority, so the top of the queue is the entry that
      // would leave first.
      return cmp > 0;
    } else {
      /* equal sort values: order by document id */
      return (this.docs[slot1] > this.docs[slot2]) ? this.defaultGreaterThan : this.defaultLessThan;
    }
  }
}
