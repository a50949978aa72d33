/*
 * Tests LongPhraseEnum and MinOccEnum over TermEnum, a hand-made enum that serves fixed
 * per-document positions as one-position spans. matches() walks each document and each span within
 * it, writing "doc:[start,end)". Scoring, explaining and collecting in TermEnum do nothing,
 * because only positions and lengths are checked.
 */
package com.bradato.lucene.search.spans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.search.DocIdSetIterator;
import org.apache.lucene.search.Explanation;
import org.junit.Test;

public class PhraseEnumTest {

  /**
   * One-position spans of a term: positions[i] holds the positions in docs[i].
   */
  private static final class TermEnum extends SpanEnum {
    private final int[] docs;
    private final int[][] positions;
    /**
     * index points into docs and cursor into positions[index]; doc, start, end and length are the
     * SpanEnum fields this enum fills in.
     */
    private int index = -1;
    private int cursor;

    TermEnum(int[] docs, int[][] positions) {
      this.docs = docs;
      this.positions = positions;
    }

    @Override
    public void addFreq(float weight, int freq) {
    }

    @Override
    public float score(float norm) {
      return 0;
    }

    @Override
    public Explanation[] explain(Explanation norm) {
      return new Explanation[0];
    }

    @Override
    public float positionScore(int position) {
      return 0;
    }

    @Override
    public void collect(OffsetCollector collector) {
    }

    @Override
    public int nextDocInternal() {
      index++;
      // Past the last entry, doc becomes NO_MORE_DOCS; index keeps growing on later calls.
      doc = index < docs.length ? docs[index] : DocIdSetIterator.NO_MORE_DOCS;
      return doc;
    }

    @Override
    public int advanceInternal(int target) {
      // Scans forward one document at a time. It stops at the first doc at or beyond target, or at
      // NO_MORE_DOCS, which is larger than any target.
      while (nextDocInternal() < target) {
        // skip
      }
      return doc;
    }

    @Override
    public boolean first() {
      // Restarts the cursor, so next() returns the current document's first position.
      cursor = -1;
      return next();
    }

    @Override
    public boolean next() {
      // Reads positions only for the current document, so a document must already be chosen.
      if (++cursor < positions[index].length) {
        start = positions[index][cursor];
        // A term occupies the span [p, p+1) with length 1.
        end = start + 1;
        length = 1;
        return true;
      }
      return false;
    }
  }

  private static List<String> matches(SpanEnum spans) throws IOException {
    List<String> out = new ArrayList<String>();
    while (spans.nextDoc() != DocIdSetIterator.NO_MORE_DOCS) {
      // The do-while records the span the enum already sits on after nextDoc before asking next()
      // for more.
      do {
        out.add(spans.doc + ":[" + spans.start + "," + spans.end + ")");
      } while (spans.next());
    }
    return out;
  }

  private static LongPhraseEnum phrase(int maxSlop) {
    // doc 0 "a b", doc 1 "a x b", doc 2 "b a", doc 3 "a y y a b", doc 5 has only "a"
    TermEnum a = new TermEnum(new int[] { 0, 1, 2, 3, 5 }, new int[][] { { 0 }, { 0 }, { 1 }, { 0, 3 }, { 0 } });
    TermEnum b = new TermEnum(new int[] { 0, 1, 2, 3 }, new int[][] { { 1 }, { 2 }, { 0 }, { 4 } });
    return new LongPhraseEnum(new SpanEnum[] { a, b }, maxSlop, null, 2);
  }

  @Test
  public void orderedPhraseWithinSlop() throws IOException {
    // Slop 0 matches only adjacent a b: doc 0 at [0,2) and doc 3's second a at [3,5). Doc 1 has a
    // gap, doc 2 is reversed and doc 5 has no b.
    assertEquals(java.util.Arrays.asList("0:[0,2)", "3:[3,5)"), matches(phrase(0)));
    // One free position admits "a x b"; the reversed "b a" never matches.
    assertEquals(java.util.Arrays.asList("0:[0,2)", "1:[0,3)", "3:[3,5)"), matches(phrase(1)));
    // With slop 3 both a's of doc 3 start a match ending at the same b.
    assertEquals(java.util.Arrays.asList("0:[0,2)", "1:[0,3)", "3:[0,5)", "3:[3,5)"), matches(phrase(3)));
  }

  @Test
  public void phraseSlopCountsWidthOfAllMembers() throws IOException {
    // "a b c" against "a b x c": one gap between b and c.
    TermEnum a = new TermEnum(new int[] { 0 }, new int[][] { { 0 } });
    // Positions a=0, b=1 and c=3 give the span [0,4). Width 4 minus 3 members leaves one gap,
    // within slop 1, and length counts the 3 members.
    TermEnum b = new TermEnum(new int[] { 0 }, new int[][] { { 1 } });
    TermEnum c = new TermEnum(new int[] { 0 }, new int[][] { { 3 } });
    LongPhraseEnum spans = new LongPhraseEnum(new SpanEnum[] { a, b, c }, 1, null, 3);
    assertEquals(0, spans.nextDoc());
    assertEquals(0, spans.start);
    assertEquals(4, spans.end);
    assertEquals(3, spans.length);
    assertFalse(spans.next());
  }

  @Test
  public void minOccurrenceCoversAllOccurrences() throws IOException {
    TermEnum term = new TermEnum(new int[] { 0, 1, 2 }, new int[][] { { 4 }, { 2, 5, 9 }, { 1, 7 } });
    // At least 2 occurrences are required. Doc 0 has one and is skipped. Doc 1's occurrences at 2,
    // 5 and 9 give one span [2,10), and doc 2's at 1 and 7 give [1,8).
    MinOccEnum spans = new MinOccEnum(term, 2);
    assertEquals(1, spans.nextDoc());
    assertEquals(2, spans.start);
    assertEquals(10, spans.end);
    assertFalse(spans.next());
    assertEquals(2, spans.nextDoc());
    assertEquals(1, spans.start);
    assertEquals(8, spans.end);
    assertTrue(spans.nextDoc() == DocIdSetIterator.NO_MORE_DOCS);
  }
}
