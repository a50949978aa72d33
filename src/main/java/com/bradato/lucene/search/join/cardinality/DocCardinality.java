package com.bradato.lucene.search.join.cardinality;

import com.bradato.lucene.search.join.JoinOperator;
import com.bradato.lucene.search.sort.DocumentSort;
import com.bradato.lucene.util.DocConsumer;

import java.io.IOException;

/**
 * Doc provides a collection of doc ids grouped by their unique join key.
 * The child doc ids are stored in one array, grouped per join key.
 * This array is accompanied with an array that holds, per key id, the ending offset in the child id array.
 * The starting offset of a key is the ending offset of the previous key.
 *
 */
public final class DocCardinality extends Cardinality {
  /* Ending offsets per key into the docs array */
  private final int[] offsets;
  /* Child doc ids grouped by join key. */
  private final int[] docs;

  /**
   * offsets[k] is the end of key k's docs and offsets[k - 1] its start, so offsets[0] must be 0;
   * with offsets {0,2,5} key 2 owns docs[2..5).
   */
  public DocCardinality(int minimum, int[] offsets, int[] docs) {
    super(minimum, offsets.length);

    this.offsets = offsets;
    this.docs = docs;
  }

  @Override
  public int documents() {
    return docs.length;
  }

  @Override
  public boolean equalTo(int key) {
    // Each test reads its answer from the offsets in constant time instead of summing counts.
    return key != 0 ? offsets[key] - offsets[key - 1] > minimum : false;
  }

  @Override
  public boolean notEqualTo(int key) {
    if (key == 0) {
      return false;
    }
    // All docs except those of key itself.
    return docs.length - (offsets[key] - offsets[key - 1]) > minimum;
  }

  @Override
  public boolean greaterThan(int key) {
    // offsets[key - 1] is the number of docs under all keys below key.
    return key != 0 ? offsets[key - 1] > minimum : false;
  }

  @Override
  public boolean greaterThanEqualTo(int key) {
    return key != 0 ? offsets[key] > minimum : false;
  }

  @Override
  public boolean lessThan(int key) {
    // Docs after the end of key belong to all higher keys.
    return key != 0 ? docs.length - offsets[key] > minimum : false;
  }

  @Override
  public boolean lessThanEqualTo(int key) {
    return key != 0 ? docs.length - offsets[key - 1] > minimum : false;
  }

  @Override
  public int count(int key) {
    return key == 0 ? 0 : offsets[key] - offsets[key - 1];
  }

  @Override
  protected int fastCount(int key) {
    return offsets[key] - offsets[key - 1];
  }

  @Override
  public JoinDocCursor cursor(JoinOperator op) {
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

  /**
   * A {@link AC} is the base implementation of a cardinality cursor that returns child documents.
   *
   * This cursor has an internal state that is used to continue iterating over the join keys.
   * the startOffset and endOffset of this internal state is assigned by the implementation.
   *
   * Once that boundary is set, the cursor will iterate through the docs array over this range.
   */
  private abstract class AC extends JoinDocCursor {
    /**
     * cursor and end bound the half-open range [cursor, end) that next() walks in docs.
     */
    private int cursor = 0;
    private int end    = 0;

    @Override
    public Cardinality cardinality() {
      return DocCardinality.this;
    }

    /**
     * @param key the join key to get the start offset of as its offset may differ depending on the strategy.
     * @return The starting offset into the doc ids for the given key.
     */
    protected abstract int startOffset(int key);

    /**
     * @param key the join key to get the end offset of as its offset may differ depending on the strategy.
     * @return The ending offset into the doc ids for the given key.
     */
    protected abstract int endOffset(int key);

    @Override
    public long cardinality(int key) {
      return key == 0 ? 0 : endOffset(key) - startOffset(key);
    }

    @Override
    public final int seek(int key) {
      if (key == 0) {
        return JoinDocCursor.NO_MORE_DOCS;
      }
      // Both bounds are set before next(), so a seek restarts iteration whatever the previous
      // state.
      this.cursor = startOffset(key);
      this.end = endOffset(key);
      return next();
    }

    @Override
    public final int next() {
      if (cursor < end) {
        int doc = docs[cursor];
        cursor++;
        return doc;
      }
      return JoinDocCursor.NO_MORE_DOCS;
    }

    @Override
    public final void collect(DocConsumer collector, int key) throws IOException {
      if (key != 0) {
        int end = endOffset(key);
        for (int i = startOffset(key); i < end; i++) {
          collector.addDoc(docs[i]);
        }
      }
    }
  }

  /**
   * Equal strategy that returns the child docs associated with a particular join key id.
   */
  private final class EQC extends AC {

    @Override
    protected int startOffset(int key) {
      return offsets[key - 1];
    }

    @Override
    protected int endOffset(int key) {
      return offsets[key];
    }

    @Override
    public void sort(DocumentSort order, int key) throws IOException {
      if (key != 0) {
        // Sorts only this key's slice in place, so the grouping of other keys is unchanged.
        order.sort(docs, offsets[key - 1], offsets[key]);
      }
    }
  }

  /**
   * Less-than strategy that returns the child docs associated with all join key ids greater that key.
   */
  private final class LTC extends AC {

    @Override
    protected int startOffset(int key) {
      return offsets[key];
    }

    @Override
    protected int endOffset(int key) {
      return docs.length;
    }
  }

  /**
   * Less-than-equal strategy that returns the child docs associated with the join key ids greater that or equal to key.
   */
  private final class LEC extends AC {

    @Override
    protected int startOffset(int key) {
      return offsets[key - 1];
    }

    @Override
    protected int endOffset(int key) {
      return docs.length;
    }
  }

  /**
   * Greater-than strategy that returns the child docs associated with all join key ids less than key.
   */
  private final class GTC extends AC {

    @Override
    protected int startOffset(int key) {
      return 0;
    }

    @Override
    protected int endOffset(int key) {
      return offsets[key - 1];
    }
  }

  /**
   * Greater-than-equal strategy that returns the child docs associated with all join key ids less than or equal to key.
   */
  private final class GEC extends AC {

    @Override
    protected int startOffset(int key) {
      return 0;
    }

    @Override
    protected int endOffset(int key) {
      return offsets[key];
    }
  }

  /**
   * Not-equal strategy that returns all child docs except for the join key ids that have the given key.
   */
  private final class NEC extends JoinDocCursor {
    /*
     * The child cursor is broken into two iterations
     */
    private int start  = 0;
    private int end    = 0;
    private int cursor;

    @Override
    public Cardinality cardinality() {
      return DocCardinality.this;
    }

    @Override
    public final int seek(int key) {
      if (key == 0) {
        return JoinDocCursor.NO_MORE_DOCS;
      }
      this.start = offsets[key - 1];
      this.end = offsets[key];
      // Iteration covers [0, start) and then [end, docs.length), skipping the key's own docs; with
      // start 2, end 5 and 7 docs it yields indices 0,1,5,6.
      this.cursor = 0;
      return next();
    }

    @Override
    public long cardinality(int key) {
      return key == 0 ? 0 : (docs.length - (offsets[key] - offsets[key - 1]));
    }

    @Override
    public final int next() {
      if (cursor < start) {
        int doc = docs[cursor];
        cursor++;
        return doc;
      } else {
        // On first reaching start, jumps straight to end so the excluded slice is never returned.
        if (cursor < end) {
          /* We are now in the second iteration */
          cursor = end;
        }
        /*
         * We have shifted past the first iteration
         */
        if (cursor < docs.length) {
          int doc = docs[cursor];
          cursor++;
          return doc;
        }
      }
      return JoinDocCursor.NO_MORE_DOCS;
    }

    @Override
    public final void collect(DocConsumer collector, int key) throws IOException {
      if (key != 0) {
        int start = offsets[key - 1];
        for (int i = 0; i < start; i++) {
          collector.addDoc(docs[i]);
        }
        for (int i = offsets[key]; i < docs.length; i++) {
          collector.addDoc(docs[i]);
        }
      }
    }

  }
}
