/*
 * Classic TF-IDF scoring for spans and terms. The idf comes from document frequency against the
 * field's maxDoc, and the query weight is queryNorm times queryBoost times idf squared. Each
 * document's score is the interpolated tf of its frequency, times that weight, times the decoded
 * field norm. The explain methods rebuild the same product as a tree of queryWeight and
 * fieldWeight.
 */
package com.bradato.lucene.search.spans;

import com.bradato.lucene.search.relevancy.ScoreTable;
import com.bradato.lucene.search.relevancy.ScoringModel;

import java.io.IOException;

import org.apache.lucene.index.LeafReader;
import org.apache.lucene.index.NumericDocValues;
import org.apache.lucene.index.TermContext;
import org.apache.lucene.search.CollectionStatistics;
import org.apache.lucene.search.Explanation;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.TermStatistics;

public class TFIDFScorer extends SimScorer {
  private final IndexSearcher searcher;
  private final ScoreTable freqTable;
  private final long numDocs;

  public TFIDFScorer(IndexSearcher searcher, SpanQuery query) throws IOException {
    this(searcher,query.getField());
  }

  public TFIDFScorer(IndexSearcher searcher, String field) throws IOException {
    super (field);
    CollectionStatistics stats = searcher.collectionStatistics(field);
    this.searcher = searcher;
    this.freqTable = ScoringModel.getFrequencyTable(searcher.getSimilarity(true));
    // The maxDoc from the field's collection statistics serves as the document count for every
    // idf.
    this.numDocs = stats.maxDoc();
  }

  /**
   * Interpolates linearly between table entries. For example, freq 2.5 returns score(2) plus half
   * of score(3) minus score(2). Whole frequencies return the table entry directly.
   */
  private float tf(float freq) {
    int f = (int)freq;
    float f0 = freqTable.score(f);
    float f1 = freqTable.score(f+1);
    float delta = (f1 - f0) * (freq - f);
    return  f0 + delta;
  }

  @Override
  public long maxDoc() {
    return numDocs;
  }

  @Override
  public long docFreq(TermSpan term, TermContext context) throws IOException {
    return searcher.termStatistics(term.term(),context).docFreq();
  }

  @Override
  public Explanation idf(TermSpan term, TermContext context) throws IOException {
    TermStatistics stats = searcher.termStatistics(term.term(),context);
    long docFreq = stats.docFreq();
    float idf = DEF_SIM.idf(docFreq,numDocs);
    return Explanation.match(idf,"idf(term="+term.toString()+", docFreq="+docFreq+", maxDocs="+numDocs+")");
  }

  @Override
  public float getValueForNormalization(SpanWeight weight, Explanation idf, float boost) {
    // The squared product of idf and boost, e.g. idf 2 and boost 3 give 36. Without an idf the
    // boost alone is squared.
    float value = idf!=null ? idf.getValue()*boost : boost;
    return value*value;
  }

  @Override
  public NumericDocValues getNormValues(LeafReader reader) throws IOException {
    return reader.getNormValues(field);
  }

  @Override
  public SpanScorer scorer(NumericDocValues norms, SpanEnum spans, float boost) throws IOException {
    return new SpanOverlapScorer(spans,norms,this,boost);
  }

  @Override
  public float getWeight(Explanation idf, float queryNorm, float queryBoost) {
    // For example, queryNorm 0.5, queryBoost 2 and idf 3 give 9. Without an idf the weight is 0,
    // so every score built on it is 0.
    return idf!=null ? queryNorm * queryBoost * idf.getValue() * idf.getValue() : 0;
  }

  @Override
  public float norm(NumericDocValues norms, int doc) {
    // Missing norms count as 1, so scores are not scaled.
    return norms != null ? DEF_SIM.decodeNormValue((byte)norms.get(doc)) : 1F;
  }

  @Override
  public float score(float weight, float norm, float freq) {
    return tf(freq) * weight * norm;
  }

  @Override
  public Explanation explain(NumericDocValues norms, int doc) {
    if (norms!=null) {
      return Explanation.match(DEF_SIM.decodeNormValue((byte) norms.get(doc)), "fieldNorm()");
    }
    return null;
  }

  @Override
  public Explanation explain(Span span, Explanation fieldNorm, Explanation idf, Explanation freq, Explanation pos, Explanation queryNorm, Explanation queryBoost) {
    String desc = String.format("weight(%s:%s)",field,span.toString());
    Explanation queryWeight = TermUtils.productOf("queryWeight()",queryBoost, Explanation.match(idf.getValue(),"idf()"), queryNorm);
    Explanation fieldWeight = TermUtils.productOf("fieldWeight()",explainTf(freq),idf,fieldNorm);
    Explanation spanWeight = TermUtils.productOf("spanWeight()",queryWeight,fieldWeight);
    // The top explanation takes spanWeight's two children, queryWeight and fieldWeight, as its own
    // details, so the spanWeight node itself does not appear.
    return TermUtils.productOf(desc,spanWeight.getDetails());
  }

  private Explanation explainTf(Explanation freq) {
    // A frequency with no detail explanations is shown on its own; otherwise its details are
    // nested under tf.
    if (freq.getDetails().length==0) {
      return Explanation.match(tf(freq.getValue()),String.format("tf(%s)",formatFreq(freq.getValue())));
    }
    return Explanation.match(tf(freq.getValue()),String.format("tf(%s)",formatFreq(freq.getValue())),freq);
  }

  /**
   * Strips trailing zeros and a dangling dot from Float.toString, e.g. "2.0" becomes "2" and
   * "10.0" becomes "10", while "2.5" stays as it is.
   */
  private static String formatFreq(float value) {
    String t = Float.toString(value);
    int last = t.length()-1;
    while (last>0) {
      if (t.charAt(last)!='0') break;
      last--;
    }
    if (t.charAt(last)=='.') {
      last--;
    }
    return t.substring(0,last+1);
  }
}
