package com.bradato.lucene.search.sort;

import com.bradato.lucene.document.DocumentBuilder;
import com.bradato.lucene.document.FieldArgument;
import com.bradato.lucene.index.CoreReader;
import com.bradato.lucene.util.DocConsumer;
import com.bradato.lucene.util.Flushable;
import com.bradato.lucene.util.Flushables;

import java.io.IOException;

import org.apache.lucene.search.Scorer;

/**
 * Implements a comparator that can use field arguments to approximate values
 * for sorting on fields. This implementation will compute values by visiting
 * the sort field and pushing numeric values to the specified argument. There
 * is an expression node between the argument and the value such as a case
 * expression that will ensure the resulting value returned will be either
 * the value from the field or a default value if the field is not present
 * for the document.
 */
public abstract class FieldComparator extends SortComparator {

  private static final class NullSegment implements DocConsumer {

    /**
     * Consumes nothing, so the comparator's default value is used for every doc in that segment.
     */
    @Override
    public void addDoc(int doc) { }
  }

  protected static final DocConsumer NULL_SEGMENT = new NullSegment();
  protected final DocumentBuilder context;
  protected final DocConsumer[] segments;
  protected DocConsumer current;
  protected Scorer scorer = null;
  protected int nextDoc = -1;
  protected final Flushable expression;

  /**
   * Constructor.
   */
  public FieldComparator(DocumentBuilder context, FieldArgument arg, boolean b)
      throws IOException {
    super(b);
    this.context = context;
    // The argument reports values back to this comparator, which routes them into the typed add
    // methods.
    arg.setParent(this, 0);
    this.expression = Flushables.resolve(arg.getSink());
    CoreReader index = context.getIndexReader();
    segments = new DocConsumer[index.size()];
    for (int i = 0; i < segments.length; i++) {
      segments[i] = context.resolve(index.getSegment(i));
      // Segments the builder cannot resolve get a no-op consumer, so callers never need a null
      // check.
      if (segments[i] == null) {
        segments[i] = NULL_SEGMENT;
      }
    }
  }

  @Override
  public final void setScorer(Scorer scorer) {
    this.scorer = scorer;
  }

  @Override
  public final void setSegment(int index, int offset) throws IOException {
    current = segments[index];
    // Doc ids are segment local, so the cached value cannot carry over to a new segment.
    nextDoc = -1;
  }
}
