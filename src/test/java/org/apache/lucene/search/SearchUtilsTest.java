/*
 * Checks the scorer factories in SearchUtils against hand-traced results, using fixed-list scorers
 * as clauses. Each test builds ArrayScorer inputs, passes them to a factory, and flattens the
 * returned scorer with run into "doc=score" strings, so one expected list records both which
 * documents match and how their clause scores combine. Other assertions pin down when a factory
 * hands back its only input unchanged and when it returns null.
 */
package org.apache.lucene.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class SearchUtilsTest {

  /**
   * Clause scorer that walks a fixed, ascending document list and gives every match the same
   * score; it passes null as its weight.
   */
  private static final class ArrayScorer extends Scorer {
    private final int[] docs;
    private final float score;
    /**
     * Stays -1 until the first nextDoc, then moves one entry per call; once past the end, docID
     * reports NO_MORE_DOCS.
     */
    private int index = -1;

    ArrayScorer(float score, int... docs) {
      super(null);
      this.docs = docs;
      this.score = score;
    }

    @Override
    public int docID() {
      return index < 0 ? -1 : index < docs.length ? docs[index] : NO_MORE_DOCS;
    }

    @Override
    public int nextDoc() {
      index++;
      return docID();
    }

    @Override
    public int advance(int target) {
      // Steps with nextDoc until reaching target or beyond; the loop also ends on an exhausted
      // list because NO_MORE_DOCS is at least any target.
      int doc;
      do {
        doc = nextDoc();
      } while (doc < target);
      return doc;
    }

    @Override
    public float score() {
      return score;
    }

    @Override
    public int freq() {
      return 1;
    }

    @Override
    public long cost() {
      // Cost is simply the number of listed documents.
      return docs.length;
    }
  }

  /** Lists "doc=score" of every match. */
  private static List<String> run(Scorer scorer) throws IOException {
    List<String> out = new ArrayList<String>();
    // Starts with nextDoc rather than docID because a fresh scorer sits before its first document.
    for (int doc = scorer.nextDoc(); doc != DocIdSetIterator.NO_MORE_DOCS; doc = scorer.nextDoc()) {
      out.add(doc + "=" + scorer.score());
    }
    return out;
  }

  @Test
  public void conjunctions() throws IOException {
    Scorer[] scorers = { new ArrayScorer(1f, 1, 3, 5), new ArrayScorer(2f, 3, 5, 7), null };
    // Count 2 takes the first two entries; docs 3 and 5 are in both, and their scores add up to 1
    // + 2 = 3.
    assertEquals(Arrays.asList("3=3.0", "5=3.0"), run(SearchUtils.newConjunctionScorer(null, scorers, 2)));

    Scorer[] max = { new ArrayScorer(1f, 1, 3, 5), new ArrayScorer(2f, 3, 5, 7) };
    // The max variant keeps the larger clause score instead, max(1, 2) = 2.
    assertEquals(Arrays.asList("3=2.0", "5=2.0"), run(ConjunctionMaxScorer.valueOf(max, 2)));

    Scorer single = new ArrayScorer(1f, 2);
    // With a count of one, the factory returns that scorer itself rather than wrapping it.
    assertSame(single, SearchUtils.newConjunctionScorer(null, new Scorer[] { single, null }, 1));
    assertNull(ConjunctionMaxScorer.valueOf(new Scorer[2], 0));
  }

  @Test
  public void disjunctionsWithMinimumAndCoord() throws IOException {
    // Indexed by the number of matching clauses; a document's score is its clause sum times that
    // entry.
    float[] coord = { 0f, 0.25f, 0.5f, 1f };
    List<Scorer> scorers = Arrays.<Scorer>asList(new ArrayScorer(1f, 1, 2), new ArrayScorer(1f, 2, 3), new ArrayScorer(2f, 2, 3, 4));
    // At least two of three: doc 2 matches all three, doc 3 two of them.
    assertEquals(Arrays.asList("2=4.0", "3=1.5"), run(SearchUtils.newDisjunctionScorer(null, scorers, 2, coord)));

    scorers = Arrays.<Scorer>asList(new ArrayScorer(1f, 1, 2), new ArrayScorer(2f, 2, 4));
    // Minimum 1 and no coord: doc 2 sums 1 + 2 = 3, and single-clause documents keep their own
    // score.
    assertEquals(Arrays.asList("1=1.0", "2=3.0", "4=2.0"), run(SearchUtils.newDisjunctionSumScorer(scorers, 1)));

    scorers = Arrays.<Scorer>asList(new ArrayScorer(1f, 1, 2), new ArrayScorer(2f, 2, 4));
    // Max instead of sum gives doc 2 max(1, 2) = 2.
    assertEquals(Arrays.asList("1=1.0", "2=2.0", "4=2.0"), run(SearchUtils.newDisjunctionMaxScorer(null, scorers)));

    scorers = Arrays.<Scorer>asList(new ArrayScorer(1f, 1, 2), new ArrayScorer(2f, 2, 4));
    // All required: only the common document, scaled by coord[2].
    assertEquals(Arrays.asList("2=1.5"), run(SearchUtils.newDisjunctionScorer(null, scorers, 2, coord)));
  }

  @Test
  public void degenerateDisjunctions() throws IOException {
    float[] coord = { 0f, 0.5f, 1f };
    // No clauses yields null rather than an empty scorer, for both the coordinated and the max
    // factory.
    assertNull(SearchUtils.newDisjunctionScorer(null, Collections.<Scorer>emptyList(), 1, coord));
    assertNull(SearchUtils.newDisjunctionMaxScorer(null, Collections.<Scorer>emptyList()));
    List<Scorer> two = Arrays.<Scorer>asList(new ArrayScorer(1f, 1), new ArrayScorer(1f, 2));
    // A minimum of 3 over two clauses can never be met, so the factory returns null.
    assertNull(SearchUtils.newDisjunctionScorer(null, two, 3, coord));

    Scorer single = new ArrayScorer(4f, 1, 2);
    // The plain sum factory returns a lone clause as is, while the coordinated factory below still
    // wraps it: 4 × coord[1] = 4 × 0.5 = 2.
    assertSame(single, SearchUtils.newDisjunctionSumScorer(Collections.singletonList(single), 1));
    // A lone clause of several still gets its coordination factor.
    assertEquals(Arrays.asList("1=2.0", "2=2.0"),
        run(SearchUtils.newDisjunctionScorer(null, Collections.<Scorer>singletonList(new ArrayScorer(4f, 1, 2)), 1, coord)));
  }

  @Test
  public void requiredExcluded() throws IOException {
    // Doc 2 is in the excluded list and drops out; the remaining documents keep the required
    // clause's score, so the excluded score of 9 never shows.
    Scorer scorer = SearchUtils.newReqExclScorer(new ArrayScorer(1f, 1, 2, 3), new ArrayScorer(9f, 2, 5));
    assertEquals(Arrays.asList("1=1.0", "3=1.0"), run(scorer));
    // With no scorer there is no bulk scorer: null in, null out.
    assertNull(SearchUtils.bulkScorer(null));
  }
}
