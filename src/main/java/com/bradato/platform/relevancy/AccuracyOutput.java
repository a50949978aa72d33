package com.bradato.platform.relevancy;

import com.bradato.sdk.search.relevancy.RelevancyModel;
import com.bradato.util.BradatoLogger;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * {@link TrainingSetOutput} implementation that estimates the accuracy of a model by comparing each
 * pair of entries in each result set.
 * 
 */
public class AccuracyOutput extends CartesianOutput {
  private static final BradatoLogger log = BradatoLogger.getLogger(AccuracyOutput.class);

  private final float[] weights;
  private final Accuracy current = new Accuracy();
  private final Accuracy total = new Accuracy();
  private final Map<String, Accuracy> perType = new HashMap<String, Accuracy>();

  /**
   * Option prefix used when storing the accuracy value for each type of signal.
   */
  private static final String ACCURACY_KEY_PREFIX = "training.accuracy.";

  /**
   * Create a new accuracy estimator backed by a given model.
   * 
   * @param model
   * @param features
   */
  public AccuracyOutput(RelevancyModel model, FeatureMap features) {
    // Resolving the weights here assigns feature ids to model features, so vectors built later
    // with the same FeatureMap line up with this array.
    weights = features.getWeights(model);
  }

  /**
   * Set the accuracy metadata on the given model.
   * 
   * @param model
   */
  public void annotate(RelevancyModel model) {
    // Skips the update when no ordered pair was seen, because getValue would divide zero by zero.
    if (total.total > 0) {
      model.setAccuracy(total.getValue());
      // Per-type values are only stored when there is more than one signal type; with one they
      // would equal the total.
      if (perType.size() > 1) {
        for (Map.Entry<String, Accuracy> entry : perType.entrySet()) {
          model.setOption(ACCURACY_KEY_PREFIX + entry.getKey(), entry.getValue().toString());
        }
      }
    }
  }

  @Override
  public void flush(String signalType, String query, List<TrainingVector> buffer) throws IOException {
    // current holds only this query's pairs. super.flush fills it through addPair, and it is then
    // added to the totals.
    current.reset();

    for (TrainingVector v : buffer) {
      // Model scores must be set before pairs are compared in addPair.
      v.score(weights);
    }

    super.flush(signalType, query, buffer);

    log.trace("Query accuracy: signalType=%s, query=%s, accuracy=%s", signalType, query, current);
    total.add(current);
    String signalKey = signalType.toLowerCase();
    Accuracy signal = perType.get(signalKey);
    if (signal == null) {
      signal = new Accuracy();
      perType.put(signalKey, signal);
    }
    signal.add(current);
  }

  @Override
  public void addPair(TrainingVector a, TrainingVector b) throws IOException {
    // Pairs are put into order by compareTo. Equal pairs are not counted.
    int cmp = a.compareTo(b);
    if (cmp > 0) {
      current.add(a, b);
    } else if (cmp < 0) {
      current.add(b, a);
    }
  }

  private static final class Accuracy {
    public long pass = 0;
    public long total = 0;

    public void reset() {
      pass = 0;
      total = 0;
    }

    public void add(TrainingVector a, TrainingVector b) {
      // A pair passes when the model scores the higher-ranked vector at least as high; ties count
      // as a pass.
      if (a.getModelScore() >= b.getModelScore()) {
        pass += 1;
      }
      total += 1;
    }

    public void add(Accuracy value) {
      pass += value.pass;
      total += value.total;
    }

    public double getValue() {
      // Percentage, e.g. 3 passes out of 4 pairs gives 75.0.
      return pass * 100.0 / total;
    }

    @Override
    public String toString() {
      return String.format("%.1f%%", getValue());
    }
  }
}
