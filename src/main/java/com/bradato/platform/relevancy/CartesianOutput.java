package com.bradato.platform.relevancy;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/**
 * Base implementation for {@link TrainingSetOutput} classes that need to handle each cartesian pair of
 * training entities. The default {@link #flush(String, String, List)} method adds all pair combinations
 * to the {@link #addPair(TrainingVector, TrainingVector)} method.
 * 
 */
public abstract class CartesianOutput implements TrainingSetOutput {
  /**
   * Add a number of training vectors to the output. This is equivalent to 
   * {@code #flush(String, String, List<TrainingVector>)}
   * 
   * @param signalType 
   * @param query
   * @param buffer
   * @throws IOException
   */
  public final void flush(String signalType, String query, TrainingVector... buffer) throws IOException {
    flush(signalType, query, Arrays.asList(buffer));
  }

  /**
   * Add a number of training vectors to the output. The default implementation iterates through each
   * unique pair of vectors and calls {@link #addPair(TrainingVector, TrainingVector) addPair} for each
   * unique combination.
   */
  @Override
  public void flush(String tag, String query, List<TrainingVector> buffer) throws IOException {
    // Each unordered pair is visited once, with a before b in list order. n vectors give n*(n-1)/2
    // calls, e.g. 4 give 6.
    int rowCount = buffer.size();
    for (int i = 0; i < rowCount; ++i) {
      TrainingVector a = buffer.get(i);
      for (int j = i + 1; j < rowCount; ++j) {
        addPair(a, buffer.get(j));
      }
    }
  }

  /**
   * Add a single training entity pair to this output.
   *
   * @param a
   * @param b
   * @throws java.io.IOException
   */
  public abstract void addPair(TrainingVector a, TrainingVector b) throws IOException;
}
