/*
 * Supplies gap settings for multi-valued fields, with no extra offset between values and a
 * position gap of 10, while building token stream components for any field throws.
 */
package com.bradato.lucene.analysis;

import com.bradato.lucene.schema.IndexSchema;

import org.apache.lucene.analysis.Analyzer;

public final class BradatoAnalyzer extends Analyzer {
  private final IndexSchema schema;

  public BradatoAnalyzer(IndexSchema schema) {
    this.schema = schema;
  }

  @Override
  protected TokenStreamComponents createComponents(String fieldName) {
    throw new UnsupportedOperationException();
  }

  @Override
  public int getOffsetGap(String fieldName) {
    return 0;
  }

  @Override
  public int getPositionIncrementGap(String fieldName) {
    return 10;
  }

}
