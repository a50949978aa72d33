package com.bradato.platform.relevancy;

import java.io.IOException;
import java.io.Writer;

/**
 * Training set output implementation for logging sorted labels as a text file. Every row of the output
 * holds the label followed by the feature vector.
 * 
 */
public class FilePairwiseOutput extends PairwiseOutput {
  private final Writer out;

  public FilePairwiseOutput(Writer out) {
    this.out = out;
  }

  @Override
  public void addLabel(String label, TrainingVector vector) throws IOException {
    // One line per label: the label, a space, then the vector's text form.
    out.append(label);
    out.append(' ');
    out.append(vector.toString());
    out.append('\n');
  }
}
