package com.bradato.lucene.search.query;

import com.bradato.lucene.search.BradatoSearcher;
import com.bradato.lucene.search.attributes.AttributeCollector;
import com.bradato.lucene.search.attributes.CollapseAttributes;
import com.bradato.lucene.search.row.RowEnum;

import java.io.IOException;

import org.apache.lucene.search.Query;

/**
 * Weight that wraps the weight of a refined search query. Flags, normalization, collapse,
 * children and rows come from the wrapped weight unless a subclass overrides them.
 */
public abstract class RefineWeight extends BradatoWeight {
  protected final BradatoWeight weight;

  protected RefineWeight(final Query query, final BradatoWeight weight) {
    super(query);
    this.weight = weight;
  }

  @Override
  public int flags() {
    return weight.flags();
  }

  @Override
  public float getValueForNormalization() throws IOException {
    return weight.getValueForNormalization();
  }

  @Override
  public void normalize(final float norm, final float topLevelBoost) {
    // Norm and boost pass through unchanged; refining adds no boost of its own.
    weight.normalize(norm, topLevelBoost);
  }

  @Override
  public CollapseAttributes collapse(final BradatoSearcher searcher) throws IOException {
    return weight.collapse(searcher);
  }

  /**
   * The wrapped weight has been resolved by this weight's resolve, so its create methods are
   * called directly rather than through children and rows, which would resolve it again.
   */
  @Override
  public AttributeCollector createChildren(final BradatoSearcher searcher) throws IOException {
    return weight.createChildren(searcher);
  }

  @Override
  public RowEnum createRows(final BradatoSearcher searcher, final RowEnum.View view) throws IOException {
    return weight.createRows(searcher, view);
  }
}
