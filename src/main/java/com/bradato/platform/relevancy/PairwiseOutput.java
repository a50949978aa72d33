package com.bradato.platform.relevancy;

import java.io.IOException;

/**
 * Turns each ordered pair of vectors into two labeled difference lines, one positive and one
 * negative, for pairwise ranking.
 */
public abstract class PairwiseOutput extends CartesianOutput {

  public static final String DEFAULT_POS_LABEL = "+1";
  
  public static final String DEFAULT_NEG_LABEL = "-1";

  private String poslabel = DEFAULT_POS_LABEL;

  private String neglabel = DEFAULT_NEG_LABEL;

  public String getPosLabel() {
    return poslabel;
  }

  public void setPosLabel(final String value) {
    poslabel = value;
  }

  public String getNegLabel() {
    return neglabel;
  }

  public void setNegLabel(final String value) {
    this.neglabel = value;
  }

  @Override
  public void addPair(final TrainingVector a, final TrainingVector b) throws IOException {
    final int cmp = a.compareTo(b);
    // The higher-ranked vector minus the lower one gets the positive label and the reverse gets
    // the negative one; equal vectors (cmp == 0) add nothing.
    if (cmp > 0) {
      addLabel(poslabel, a.minus(b));
      addLabel(neglabel, b.minus(a));
    } else if (cmp < 0) {
      addLabel(poslabel, b.minus(a));
      addLabel(neglabel, a.minus(b));
    }
  }

  /**
   * Adds a trainer line, with a label 'y', and training vector 'x'.
   * 
   * @param label the label of the line, the positive or the negative label.
   * @param gram the difference training vector.
   */
  public abstract void addLabel(String label, TrainingVector gram) throws IOException;
}
