package com.bradato.platform.relevancy;

import com.bradato.sdk.search.relevancy.RelevancyFeatureVector;
import com.bradato.sdk.search.relevancy.RelevancyModel;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Utility methods for converting from {@link RelevancyFeatureVector} to a training vector.
 */
public class FeatureMap {
  private static final String[] DEFAULT_FEATURE_NAMES = new String[0];

  private final Set<String> featureWhitelist;
  private final Set<String> featureBlacklist;

  private final Map<String, Integer> featureMap = new HashMap<String, Integer>();
  private String[] featureNames = DEFAULT_FEATURE_NAMES;
  private int featureCount;

  /**
   * Construct map without feature filters.
   */
  public FeatureMap() {
    this(null, null);
  }

  /**
   * Construct a map using a set of feature name filters.
   *
   * @param featureWhitelist Feature names that are allowed to be used during training (can be null to disable filtering)
   * @param featureBlacklist Feature names that should not be allowed during training (can be null to disable filtering)
   */
  public FeatureMap(Set<String> featureWhitelist, Set<String> featureBlacklist) {
    this.featureWhitelist = featureWhitelist;
    this.featureBlacklist = featureBlacklist;
  }

  /**
   * Construct a map using a relevancy model's whitelist and blacklist.
   * @param model
   */
  public FeatureMap(RelevancyModel model) {
    this(model.getFeatureWhitelist(), model.getFeatureBlacklist());
  }

  /**
   * Resolve the name of a feature given the internal id.
   *
   * @param featureId
   * @return The name of the feature.
   */
  public String getFeatureName(int featureId) {
    // Ids start at 1 because 0 means filtered out, so id k is stored at index k-1.
    return featureNames[featureId - 1];
  }

  /**
   * Convert an input vector to a sorted training vector.
   *
   * @param weight The weight for the given training vector.
   * @param input
   * @return The training vector, containing all features with non-zero values.
   */
  public TrainingVector toTrainingVector(double weight, RelevancyFeatureVector input) {
    TrainingVector v = new TrainingVector(weight, input.size());
    for (int i = 0; i < input.size(); ++i) {
      // This assigns new ids to features not seen before, so the map grows as vectors are
      // converted.
      int featureId = initFeatureId(input.getFeatureName(i));
      if (featureId != 0) {
        v.insort(featureId, input.getFeatureValue(i));
      }
    }
    return v;
  }

  /**
   * Resolve relevancy model weights to array. Any features in the model not in this pool will be ignored.
   *
   * @param model
   * @return An array of weight values arranged to match each feature id.
   */
  public float[] getWeights(RelevancyModel model) {
    // Sized for the worst case where every model feature is new, then trimmed to the final
    // featureCount.
    float[] weights = new float[featureCount + model.getWeights().size()];
    for (RelevancyModel.FeatureWeight weight : model) {
      int featureId = initFeatureId(weight.getFeature());
      if (featureId != 0) {
        weights[featureId-1] = weight.getWeight();
      }
    }
    // Features not in the model keep weight 0.
    return Arrays.copyOf(weights, featureCount);
  }

  private int initFeatureId(String name) {
    // The whitelist is checked first; a name in both lists is still rejected by the blacklist.
    if (featureWhitelist != null && !featureWhitelist.contains(name)) {
      return 0;
    } else if (featureBlacklist != null && featureBlacklist.contains(name)) {
      return 0;
    }
    Integer id = featureMap.get(name);
    if (id == null) {
      if (featureNames.length == featureCount) {
        // Capacity grows as 2n+1, e.g. 0, 1, 3, 7, so it also works when starting from an empty
        // array.
        featureNames = Arrays.copyOf(featureNames, 2 * featureCount + 1);
      }
      featureNames[featureCount] = name;
      ++featureCount;
      // Count is incremented before the put, so the first feature gets id 1.
      featureMap.put(name, featureCount);
      return featureCount;
    }
    return id;
  }
}
