/*
 * Walks the postings of one term in the current document, exposing each position as a span from
 * start to end, where the payload's span length gives the width and 1 is used when there is no
 * payload. Callers move to a document with nextDocInternal or advanceInternal, load the first
 * position with first, then step with next. Proximity credit arrives through addFreq, and on each
 * step it is added to a per-document total that score and explain use. The sim and explain objects
 * come from the TermExplain argument, so scoring and the scored explanation need it to be
 * non-null.
 */
package com.bradato.lucene.search.spans;

import com.bradato.lucene.LuceneConstants;
import com.bradato.lucene.analysis.PayloadReader;
import com.bradato.lucene.document.highlight.Match;
import com.bradato.lucene.index.memory.MemoryProxField;
import com.bradato.lucene.search.relevancy.ScoreTable;

import java.io.IOException;

import org.apache.lucene.index.PostingsEnum;
import org.apache.lucene.search.Explanation;
import org.apache.lucene.util.BytesRef;

public class PositionEnum extends SpanEnum {
  protected final PostingsEnum term;
  private final float weight;
  private final PayloadReader payload = new PayloadReader();
  private int freq = 0;
  private int pos = 0;
  private final ScoreTable posTable;
  private final BytesRef text;
  private final SimScorer sim;
  private final TermSpan.TermExplain explain;
  /**
   * curFreq holds the best proximity credit for the current position, and freqScore holds the sum
   * over earlier positions in this document.
   */
  private float curFreq = 0;
  private float freqScore = 0;

  public PositionEnum(BytesRef text, PostingsEnum term, ScoreTable posTable, float weight, TermSpan.TermExplain explain) {
    this.text = text;
    this.term = term;
    this.weight = weight;
    this.posTable = posTable;
    this.explain = explain;
    this.sim = (explain != null) ? explain.sim : null;
  }

  public final float score() {
    return weight;
  }

  private String explainTerm() {
    String s = text.utf8ToString();
    if (s.startsWith(LuceneConstants.SCOPE_SPAN_TOKEN_PREFIX)) {
      return "scope(" + s.substring(LuceneConstants.SCOPE_SPAN_TOKEN_PREFIX.length()) + ")";
    }
    return s;
  }

  @Override
  public final void addFreq(float value, int distance) {
    // Keeps only the best credit per position, scaled down by distance: value 1 at distance 2
    // gives 0.5, and a later 0.3 at distance 1 does not replace it.
    curFreq = Math.max(curFreq, value / distance);
  }

  @Override
  public final float score(float norm) {
    // Includes the credit of the current position, which next has not yet added to freqScore.
    return sim.score(explain.weight, norm, curFreq + freqScore);
  }

  @Override
  public final Explanation[] explain(Explanation fieldNorm) {
    Explanation explainFreq = Explanation.match(curFreq + freqScore, "freq()");
    Explanation queryNorm = Explanation.match(explain.queryNorm, "queryNorm");
    Explanation queryBoost = TermUtils.explainBoost(explain.queryBoost);
    Explanation position = Explanation.match(weight, (end - start == 1)
            ? explainTerm() + "@" + start
            : explainTerm() + "@[" + start + "," + end + "]");
    return TermUtils.toArray(sim.explain(explain.span, fieldNorm, explain.idf, explainFreq, position, queryNorm, queryBoost));
  }

  @Override
  public final Explanation explain() throws IOException {
    if (end - start == 1) {
      String desc = explainTerm() + "@" + start;
      return Explanation.match(weight, desc);
    } else {
      String desc = explainTerm() + "@[" + start + "," + end + "]";
      return Explanation.match(weight, desc);
    }
  }

  @Override
  public final float positionScore(int base) {
    // The position is taken relative to base and looked up in the table, then weighted: start 7
    // with base 5 scores table(2) times weight.
    return posTable.score(start - base) * weight;
  }

  @Override
  public void collect(OffsetCollector collector) throws IOException {
    // Splits the term weight evenly over its occurrences in the document, using the count loaded
    // by first.
    float score = weight / freq;
    collector.collect(
            MemoryProxField.getIngestFieldValue(term),
            new Match(text, start, end, term.startOffset(), term.endOffset(), score)
    );
  }

  public final int freq() throws IOException {
    return term.freq();
  }

  @Override
  public final int nextDocInternal() throws IOException {
    doc = term.nextDoc();
    // Proximity credit belongs to one document, so both totals are cleared when the document
    // changes.
    freqScore = 0;
    curFreq = 0;
    return doc;
  }

  @Override
  public final int advanceInternal(int target) throws IOException {
    doc = term.advance(target);
    freqScore = 0;
    curFreq = 0;
    return doc;
  }

  public final boolean first() throws IOException {
    // pos counts the positions read so far; freq is captured here because next compares against it
    // to know when the document's positions run out.
    pos = 1;
    freq = term.freq();
    start = term.nextPosition();
    BytesRef bytes = term.getPayload();
    length = (bytes != null)
            ? payload.load(bytes.bytes, bytes.offset, bytes.length).span()
            : 1;
    end = start + length;
    return true;
  }

  @Override
  public final boolean next() throws IOException {

    // Moves the current position's best credit into the total before stepping, so each position
    // adds its credit once.
    freqScore += curFreq;
    curFreq = 0;

    if (pos != freq) {
      pos++;
      start = term.nextPosition();
      BytesRef bytes = term.getPayload();
      length = (bytes != null)
              ? payload.load(bytes.bytes, bytes.offset, bytes.length).span()
              : 1;
      end = start + length;
      return true;
    }
    return false;
  }
}
