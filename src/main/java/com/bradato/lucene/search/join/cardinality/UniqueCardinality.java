/*
 * Answers join comparisons from a fixed table that maps each key to at most one document id, with
 * NO_MORE_DOCS marking a key that has no document. cursor picks a cursor class per operator:
 * equality reads one slot, the ordered operators scan a contiguous slice of the table inside
 * minKey..maxKey, and not-equal scans the whole collected range except one key. All cursors share
 * the table and bounds of the enclosing instance and never change them.
 */
package com.bradato.lucene.search.join.cardinality;

import com.bradato.lucene.search.join.JoinOperator;
import com.bradato.lucene.search.sort.DocumentSort;
import com.bradato.lucene.util.DocConsumer;

import java.io.IOException;

import org.apache.lucene.search.DocIdSetIterator;

/**
 * Collects keys with cardinality of zero or one.
 */
public final class UniqueCardinality extends Cardinality {

  /**
   * Indexed by key; each slot holds the one document for that key or NO_MORE_DOCS, and its length
   * is the size given to the base class.
   */
  private final int[] docs;
  /**
   * Taken as given rather than counted from docs, so documents() reports whatever the caller
   * recorded.
   */
  private final int docCount;

  public UniqueCardinality(final int minKey, final int maxKey, final int minimum,
      final int docCount, final int[] docs) {
    super(minimum, docs.length);
    this.docs = docs;
    // Bounds of the keys with documents; the range and not-equal cursors never read slots outside
    // minKey..maxKey.
    this.minKey = minKey;
    this.maxKey = maxKey;
    this.docCount = docCount;
  }

  /**
   * Returns the number of documents added to this collector.
   * 
   * @return the number of documents.
   */
  @Override
  public int documents() {
    return this.docCount;
  }

  @Override
  public final boolean equalTo(final int key) {
    return this.docs[key] != DocIdSetIterator.NO_MORE_DOCS;
  }

  @Override
  public int count(final int key) {
    // Each key has at most one document, so the count is only ever 0 or 1.
    return this.docs[key] != DocIdSetIterator.NO_MORE_DOCS ? 1 : 0;
  }

  @Override
  protected int fastCount(final int key) {
    return this.docs[key] != DocIdSetIterator.NO_MORE_DOCS ? 1 : 0;
  }

  @Override
  public JoinDocCursor cursor(final JoinOperator op) {
    // Operators outside these six raise IllegalArgumentException.
    switch (op) {
      case EQ:
        return new EQC();
      case LT:
        return new LTC();
      case LE:
        return new LEC();
      case GT:
        return new GTC();
      case GE:
        return new GEC();
      case NE:
        return new NEC();
      default:
        throw new IllegalArgumentException(op + " not supported");
    }
  }

  private final class EQC extends JoinDocCursor {

    @Override
    public Cardinality cardinality() {
      return UniqueCardinality.this;
    }

    @Override
    public int seek(final int key) {
      // Returns the slot directly, which is NO_MORE_DOCS for an empty key; next always ends the
      // iteration since no key has a second document.
      return UniqueCardinality.this.docs[key];
    }

    @Override
    public final int next() {
      return DocIdSetIterator.NO_MORE_DOCS;
    }

    @Override
    public void collect(final DocConsumer collector, final int key) throws IOException {
      final int d = UniqueCardinality.this.docs[key];
      if (d != DocIdSetIterator.NO_MORE_DOCS) {
        collector.addDoc(d);
      }
    }

    @Override
    public void sort(final DocumentSort order, final int key) throws IOException {
      // Nothing to sort.
    }
  }

  /**
   * Shared scan for the ordered operators: subclasses give a half-open slot range [startOffset,
   * endOffset), and seek and next walk it while skipping empty slots.
   */
  private abstract class AC extends JoinDocCursor {

    /**
     * Hold the scan position between seek and next; collect computes its own range and leaves
     * these untouched.
     */
    private int cursor = 0;
    private int end = 0;

    @Override
    public Cardinality cardinality() {
      return UniqueCardinality.this;
    }

    protected abstract int startOffset(int key);

    protected abstract int endOffset(int key);

    @Override
    public final int seek(final int key) {
      // Key 0 matches nothing, so the cursor isn't repositioned and iteration ends at once.
      if (key != 0) {
        this.cursor = startOffset(key);
        this.end = endOffset(key);
        return next();
      }
      return DocIdSetIterator.NO_MORE_DOCS;
    }

    @Override
    public final int next() {
      while (this.cursor < this.end) {
        final int d = UniqueCardinality.this.docs[this.cursor];
        this.cursor++;
        if (d != DocIdSetIterator.NO_MORE_DOCS) {
          return d;
        }
      }
      return DocIdSetIterator.NO_MORE_DOCS;
    }

    @Override
    public final void collect(final DocConsumer collector, final int key) throws IOException {
      final int endOffset = endOffset(key);
      // The key != 0 test in the loop condition makes key 0 add no documents, matching seek.
      for (int i = startOffset(key); key != 0 && i < endOffset; i++) {
        final int d = UniqueCardinality.this.docs[i];
        if (d != DocIdSetIterator.NO_MORE_DOCS) {
          collector.addDoc(d);
        }
      }
    }
  }

  private final class LTC extends AC {

    @Override
    protected int startOffset(final int key) {
      // Scans slots key+1 through maxKey; e.g. key 5 with maxKey 9 visits slots 6, 7, 8 and 9.
      return key + 1;
    }

    @Override
    protected int endOffset(final int key) {
      return UniqueCardinality.this.maxKey + 1;
    }
  }

  private final class LEC extends AC {

    @Override
    protected int startOffset(final int key) {
      // Same as LTC but the slot of key itself is included.
      return key;
    }

    @Override
    protected int endOffset(final int key) {
      return UniqueCardinality.this.maxKey + 1;
    }
  }

  private final class GTC extends AC {

    @Override
    protected int startOffset(final int key) {
      // Scans slots minKey through key-1; e.g. minKey 2 and key 5 visit slots 2, 3 and 4.
      return UniqueCardinality.this.minKey;
    }

    @Override
    protected int endOffset(final int key) {
      return key;
    }
  }

  private final class GEC extends AC {

    @Override
    protected int startOffset(final int key) {
      return UniqueCardinality.this.minKey;
    }

    @Override
    protected int endOffset(final int key) {
      // The +1 makes the slot of key itself part of the range.
      return key + 1;
    }
  }

  private final class NEC extends JoinDocCursor {

    /**
     * skipKey is the seeked key whose slot next passes over; cursor walks from minKey to maxKey
     * inclusive.
     */
    private int skipKey = 0;
    private int cursor;

    @Override
    public Cardinality cardinality() {
      return UniqueCardinality.this;
    }

    @Override
    public final int seek(final int key) {
      if (key == 0) {
        return DocIdSetIterator.NO_MORE_DOCS;
      }
      this.cursor = UniqueCardinality.this.minKey;
      this.skipKey = key;
      return next();
    }

    @Override
    public final int next() {
      while (this.cursor <= UniqueCardinality.this.maxKey) {
        // Advance before continuing, otherwise the loop would spin on the skipped slot.
        if (this.cursor == this.skipKey) {
          this.cursor++;
          continue;
        }
        final int doc = UniqueCardinality.this.docs[this.cursor];
        this.cursor++;
        if (doc != DocIdSetIterator.NO_MORE_DOCS) {
          return doc;
        }
      }
      return DocIdSetIterator.NO_MORE_DOCS;
    }

    @Override
    public final void collect(final DocConsumer collector, final int key) throws IOException {
      if (key != 0) {
        final int end = UniqueCardinality.this.maxKey + 1;
        for (int i = UniqueCardinality.this.minKey; i < end; i++) {
          final int doc = UniqueCardinality.this.docs[i];
          // Same filter as next: empty slots and the excluded key's slot add nothing.
          if (doc != DocIdSetIterator.NO_MORE_DOCS && key != i) {
            collector.addDoc(doc);
          }
        }
      }
    }
  }

}
