package com.bradato.lucene.document.highlight;

import com.bradato.lucene.document.StoredValues;
import com.bradato.sdk.server.tokenization.Tokenizer;

import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.Map;

import org.apache.lucene.util.BytesRef;

/**
 * The fragment includes one or more matches.
 *
 * <p>
 * Includes no scopes besides the optional highlight.
 * Only acts as utility while collecting the matches.
 */
public class FragmentBuilder {
  /** Total score of all contained matches. */
  protected float score;
  /** Cumulative TF scores of matches. */
  private float tfScore = 0;
  /** Score based on token positions. */
  private float posScore = 0;
  /** scoring part for the proximity of consecutive different matches. */
  private float proxScore = 0;
  /** Array of all matches to mark within the fragment. */
  protected Match[] matches = new Match[5];
  /** The number of matches active within the fragment. */
  protected int matchCount = 0;
  /** The last match in the current run of atomic matches. */
  private Match lastAtomic = null;
  /** Start offset of the fragment. */
  protected int startOffset;
  /** End offset of the fragment */
  protected int endOffset;
  /** Start offset of the first match. */
  protected int matchStart;
  /** End offset of the last match. */
  protected int matchEnd;

  /** Proximity score data for a token. */
  private static class TermScore {
    /** Contribution of the current term to proximity. */
    float proxScore;
    /** Construct new proximity score data. */
    public TermScore(float value) {
      this.proxScore = value;
    }
  }

  /**
   * Scores assigned for individual terms.
   * <p>
   * We count each term only once towards the fragment's score.
   */
  private Map<BytesRef, TermScore> terms = new IdentityHashMap<>();

  /**
   * Retrieve a match by index.
   *
   * @param index id of the match.
   * @return the matching object.
   */
  public Match getMatch(int index) {
    return matches[index];
  }

  /** Return the number of match groups. */
  public int matches() {
    return matchCount;
  }

  /** Drop all collected matches. */
  private void clearMatches() {
    while (matchCount > 0) {
      // Nulls released slots so old matches can be collected while the array is reused.
      matches[--matchCount] = null;
    }
  }

  /** Reset the fragment to render the given start offset. */
  public void reset(Match match, int start, int end) {
    startOffset = start;
    endOffset = end;
    terms.clear();
    clearMatches();
    // init resets all scores, so this overload does not need to.
    init(match);
  }

  /** Reset the fragment to render the given start offset. */
  public void reset(int start, int end) {
    terms.clear();
    clearMatches();
    score = tfScore = posScore = proxScore = 0;
    startOffset = start;
    endOffset = end;
    matchStart = start;
    matchEnd = end;
    lastAtomic = null;
  }

  /** Return whether a match is within the current fragment's offsets. */
  public boolean contains(Match match) {
    // Only the start is checked; a match may extend past endOffset and add will widen the
    // fragment.
    return match.startOffset < endOffset;
  }

  /** Return whether a match is entirely within the current fragment's offsets. */
  public boolean containsFull(Match match) {
    return match.startOffset < endOffset && match.endOffset <= endOffset;
  }

  /**
   * Add a match object to the match array, growing it as needed.
   *
   * @param match position of the match.
   */
  private void addMatch(Match match) {
    if (matches.length == matchCount) {
      // Grows by about 1.5x plus one: 5 slots become 8, then 13.
      matches = Arrays.copyOf(matches, matches.length * 3 / 2 + 1);
    }
    matches[matchCount++] = match;
  }

  /**
   * Initialize the object with its initial matching token.
   * @param match position of the first match.
   */
  private void init(Match match) {
    score = tfScore = posScore = proxScore = 0;
    lastAtomic = null;
    matchStart = match.startOffset;
    matchEnd = match.endOffset;
    addMatch(match);
    // Non-atomic matches are kept for rendering but add nothing to the score.
    if (match.atomic()) {
      // Only atomic matches contribute to the score.
      lastAtomic = match;
      tfScore = match.score;
      posScore = positionScore(match.startPos);
      score = tfScore + posScore;
    }
  }

  /** Add proximity score for a term to the fragment score. */
  private void addProximityScore(BytesRef term, float value) {
    TermScore ts = terms.get(term);
    if (ts == null) {
      // Terms we add for the 1st time simply count towards evaluation
      score += value;
      proxScore += value;
      terms.put(term, new TermScore(value));
    } else {
      // Only the maximum EXTRA score for re-occurring terms counts
      if (value > ts.proxScore) {
        float delta = value - ts.proxScore;
        score += delta;
        proxScore += delta;
        ts.proxScore = value;
      }
    }
  }

  /**
   * Add a match to the fragment and update the score.
   *
   * <p>
   * This does <b>not</b> compute encoded fragment rendering yet!
   *
   * @param match value to add.
   */
  public void add(Match match) {
    endOffset = Math.max(match.endOffset, endOffset);
    if (matchCount == 0) {
      matchStart = match.startOffset;
      matchEnd = match.endOffset;
    } else if (match.endOffset > matchEnd) {
      matchEnd = match.endOffset;
    }
    if (match.atomic()) {
      if (lastAtomic == null) {
        // The very first term only contributes its position as the base score is static.
        posScore = positionScore(match.startPos);
        score += posScore;
      } else if (match.startPos == lastAtomic.startPos && match.endPos == lastAtomic.endPos) {
        // Differently annotated matches for the same token are ignored
        return;
      }
      // Terms are compared by identity, matching the IdentityHashMap, so equal bytes in distinct
      // objects count as different terms.
      if (lastAtomic != null && lastAtomic.term != match.term) {
        // Adjacent tokens give delta 1 and halve the product of scores; overlapping positions give
        // delta 0 or less and add no proximity.
        int delta = match.startPos - lastAtomic.endPos + 1;
        if (delta > 0) {
          // Both terms count.
          float proxBoost = match.score * lastAtomic.score / (delta + delta);
          addProximityScore(match.term, proxBoost);
          addProximityScore(lastAtomic.term, proxBoost);
        } // else no proximity score is added
      }
      tfScore += match.score;
      score += match.score;
      lastAtomic = match;
      addMatch(match);
    } else {
      addMatch(match);
    }
  }

  /** Return a position boost. */
  public static float positionScore(int pos) {
    // Earlier positions score higher: position 0 gives 0.25, decaying slowly with the log.
    return (float)(1.0 / (Math.log(1 + pos) + 4));
  }

  /** Render the fragment boundaries and materialize its text.
   *
   * @param fragment target object
   * @param tokenizer text segmentation
   * @param text      stored value.
   */
  public void resolve(Fragment fragment, Tokenizer tokenizer, StoredValues text) {
    if (tokenizer != null) {
      int newEnd = text.getNextBoundary(tokenizer, matchEnd, endOffset, 25);
      // Space trimmed at the end is offered to the start so the window keeps roughly its width.
      int delta = endOffset - newEnd;
      if (delta > 0) {
        // Clamped at 0 so moving the start back never goes before the text.
        fragment.startOffset = text.getLastBoundary(tokenizer, matchStart, Math.max(0, startOffset - delta), 25);
      } else {
        fragment.startOffset = text.getLastBoundary(tokenizer, matchStart, startOffset, 25);
      }
      fragment.endOffset = newEnd;
    }
    fragment.more = fragment.endOffset < text.maxOffset();
    // Make sure the fragment includes a sample of the previous tokens to show (in
    // case of no valid previous token boundary).
    int realStart = Math.max(0, fragment.startOffset - 4);
    fragment.prefixLength = fragment.startOffset - realStart;
    fragment.matches = Arrays.copyOf(matches, matchCount);
    text.resolve(fragment, fragment.startOffset - fragment.prefixLength, fragment.endOffset);
  }

  @Override
  public String toString() {
    return String.format("offset=%d, length=%d, score=%.4f, tf=%f, prox=%f, pos=%f", startOffset, endOffset - startOffset, score, tfScore, proxScore, posScore);
  }
}
