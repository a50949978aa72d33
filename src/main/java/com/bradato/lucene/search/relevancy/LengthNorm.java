package com.bradato.lucene.search.relevancy;

/**
 * Length normalization settings of a scoring model: the field lengths from min to max that are
 * normalized, an offset added to the length, and the boost of the norm. A boost of 0 turns
 * length normalization off.
 */
public final class LengthNorm {
  private final int min;
  private final int max;
  private final int offset;
  private final float boost;

  public LengthNorm(int min, int max, int offset, float boost) {
    this.min = min;
    this.max = max;
    this.offset = offset;
    this.boost = boost;
  }

  @Override
  public int hashCode() {
    // The boost is hashed by its bits to agree with equals.
    return ((min * 31 + max) * 31 + offset) * 31 + Float.floatToIntBits(boost);
  }

  @Override
  public boolean equals(Object other) {
    if (other instanceof LengthNorm) {
      LengthNorm o = (LengthNorm) other;
      // Comparing bits makes a NaN boost equal NaN and keeps 0.0f and -0.0f apart, unlike ==.
      return min == o.min && max == o.max && offset == o.offset
          && Float.floatToIntBits(boost) == Float.floatToIntBits(o.boost);
    }
    return false;
  }

  @Override
  public String toString() {
    return String.format("LengthNorm(min=%d, max=%d, offset=%d, boost=%s)", min, max, offset, boost);
  }
}
