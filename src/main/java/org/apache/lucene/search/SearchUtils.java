package org.apache.lucene.search;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Makes Lucene's conjunction, disjunction and required-excluded scorers, whose constructors are
 * package-private. Degenerate inputs are answered without them: no scorer matches nothing
 * (null), and a single scorer stands for itself.
 */
public class SearchUtils {

  protected SearchUtils() {
  }

  /**
   * Matches the documents of all of the first count scorers, scoring the sum of their scores.
   */
  public static Scorer newConjunctionScorer(final Weight weight, final Scorer[] scorers, final int count) {
    if (count == 0) {
      return null;
    }
    if (count == 1) {
      return scorers[0];
    }
    // Copied into a list of its own so the caller's array can be reused; the same list is both the
    // required and the scoring scorers.
    final List<Scorer> required = new ArrayList<Scorer>(Arrays.asList(scorers).subList(0, count));
    return new ConjunctionScorer(weight, required, required);
  }

  /**
   * Matches the documents of any scorer, scoring the largest of their scores.
   */
  public static Scorer newDisjunctionMaxScorer(final Weight weight, final List<Scorer> scorers) {
    if (scorers.isEmpty()) {
      return null;
    }
    if (scorers.size() == 1) {
      return scorers.get(0);
    }
    return new DisjunctionMaxScorer(weight, 0f, scorers, true);
  }

  /**
   * Matches the documents of at least min scorers, scoring the sum of their scores.
   */
  public static Scorer newDisjunctionSumScorer(final List<Scorer> scorers, final int min) {
    // One factor for each match count from 0 to size, all 1, so scores are plain sums.
    final float[] coord = new float[scorers.size() + 1];
    Arrays.fill(coord, 1f);
    return newDisjunctionScorer(null, scorers, min, coord);
  }

  /**
   * Matches the documents of at least min scorers, scoring the sum of their scores times
   * coord[n], where n is the number of scorers that match.
   */
  public static Scorer newDisjunctionScorer(final Weight weight, final List<Scorer> scorers, final int min, final float[] coord) {
    // coord is indexed by the number of matching scorers and needs at least size + 1 entries.
    final int size = scorers.size();
    // More required matches than scorers can never be met.
    if (size == 0 || min > size) {
      return null;
    }
    if (size == 1) {
      // A factor of exactly 1 leaves the lone scorer unwrapped.
      return coord[1] == 1f ? scorers.get(0) : new CoordScorer(scorers.get(0), coord[1]);
    }
    if (min == size) {
      // When every scorer must match, a conjunction scored with coord[size] matches the same
      // documents.
      return new ConjunctionScorer(weight, scorers, scorers, coord[size]);
    }
    if (min <= 1) {
      // A minimum of 0 or 1 both mean any one scorer, so no minimum is enforced.
      return new DisjunctionSumScorer(weight, scorers, coord, true);
    }
    return new MinShouldMatchSumScorer(weight, scorers, min, coord);
  }

  /**
   * Matches the documents of required that excluded does not match, with the scores of required.
   */
  public static Scorer newReqExclScorer(final Scorer required, final Scorer excluded) {
    return new ReqExclScorer(required, excluded);
  }

  /**
   * Returns a bulk scorer that feeds every document of the scorer to a collector, or null for
   * no scorer.
   */
  public static BulkScorer bulkScorer(final Scorer scorer) {
    return scorer != null ? new Weight.DefaultBulkScorer(scorer) : null;
  }

  /**
   * A single scorer with its score multiplied by a coordination factor.
   */
  private static final class CoordScorer extends FilterScorer {
    private final float coord;

    CoordScorer(final Scorer scorer, final float coord) {
      super(scorer);
      this.coord = coord;
    }

    @Override
    public float score() throws IOException {
      return in.score() * coord;
    }
  }
}
