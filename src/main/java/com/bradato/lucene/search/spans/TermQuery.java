/*
 * Single-term field query that scores straight from postings rather than from spans. createWeight
 * picks a SimScorer by ScoreMode, resolves the term's TermContext once across segments and builds
 * TermWeight. TermWeight computes the idf up front, receives queryNorm and queryBoost through
 * normalize, and then opens per-segment postings for TermScorer. Each hit is scored by the
 * SimScorer from the precomputed weight, the document's norm and its term frequency. explainDoc
 * walks the same postings to rebuild that calculation for one document.
 */
package com.bradato.lucene.search.spans;

import com.bradato.lucene.search.QueryFlags;
import com.bradato.lucene.search.query.BradatoQuery;
import com.bradato.lucene.search.query.FieldQuery;
import com.bradato.lucene.search.query.FieldWeight;
import com.bradato.lucene.search.query.PostingsScorer;
import com.bradato.lucene.search.relevancy.ScoringModel;
import com.bradato.sdk.search.relevancy.ScoreMode;

import java.io.IOException;

import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.index.NumericDocValues;
import org.apache.lucene.index.PostingsEnum;
import org.apache.lucene.index.TermContext;
import org.apache.lucene.index.TermState;
import org.apache.lucene.index.Terms;
import org.apache.lucene.index.TermsEnum;
import org.apache.lucene.search.Explanation;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Scorer;
import org.apache.lucene.util.Bits;
import org.apache.lucene.util.BytesRef;

public final class TermQuery extends FieldQuery {
  private final TermSpan span;
  private final ScoreMode scoreMode;

  public TermQuery(TermSpan span, ScoreMode scoreMode) {
    // The query's boost is copied from the span.
    setBoost(span.boost);
    this.span = span;
    this.scoreMode = scoreMode;
  }

  public TermQuery(String field, String text, ScoreMode scoreMode) {
    this(field,new BytesRef(text), scoreMode);
  }

  public TermQuery(String field, BytesRef bytes, ScoreMode scoreMode) {
    // These constructors build a span with boost 1 and leave the query's own boost untouched.
    this.span = new TermSpan(field,bytes,1F);
    this.scoreMode = scoreMode;
  }

  @Override
  public String getField() {
    return span.getField();
  }


  @Override
  public void extractTerms(BradatoQuery.ScoreTermCollector collector) throws IOException {
    // Terms are offered for score statistics only when they can change the score.
    if (scoreMode!=ScoreMode.CONSTANT && getBoost() != 0F) span.extractTerms(collector);
  }

  /**
   * There is no POSITION case here, so that mode falls through to the default model.
   */
  private SimScorer createSimScorer(IndexSearcher searcher, int flags) throws IOException {
    boolean needsScore = QueryFlags.SCORE.isSet(flags);
    if (needsScore) {
      switch (scoreMode) {
        case CONSTANT:
          return new ConstantScorer(getField(),1F);
        case BM11:
          return BM25Scorer.bm11(searcher, getField());
        case BM15:
          return BM25Scorer.bm15(searcher, getField());
        case TFIDF:
        default:
          return ScoringModel.createScorer(searcher, getField());
      }
    }
    return new ConstantScorer(getField(),0F);
  }

  @Override
  public FieldWeight createWeight(IndexSearcher searcher, int flags) throws IOException {
    return new TermWeight(searcher, createSimScorer(searcher,flags), span.getTermContext(searcher));
  }

  @Override
  public String toString(String defaultField) {
    StringBuilder buffer = new StringBuilder();
    buffer.append(getField()).append(':');
    if (scoreMode==ScoreMode.CONSTANT) {
      buffer.append("constant(").append(span).append(')');
    } else {
      buffer.append(span);
    }
    TermUtils.boost(buffer,getBoost());
    return buffer.toString();
  }

  @Override
  public int hashCode() {
    // The boost's bits are mixed into the span's hash, so queries that differ only in boost
    // usually hash differently.
    return Float.floatToIntBits(getBoost()) ^ span.hashCode();
  }

  @Override
  public boolean equals(Object o) {
    if (o instanceof TermQuery) {
      TermQuery other = (TermQuery)o;
      return getBoost()==other.getBoost() && scoreMode==other.scoreMode && span.equals(other.span);
    }
    return false;
  }

  private class TermWeight extends FieldWeight {
    private final TermContext context;
    private final Explanation idf;
    private final SimScorer sim;
    private float queryNorm;
    private float queryBoost;

    public TermWeight(IndexSearcher searcher, SimScorer sim, TermContext context) throws IOException {
      super(TermQuery.this);
      this.context = context;
      this.sim = sim;
      // The idf is taken once, from the TermContext shared across segments.
      this.idf = sim.idf(span,context);
    }

    @Override
    public float getValueForNormalization() {
      // A plain term has no span weight, so null is passed.
      return sim.getValueForNormalization(null,idf,TermQuery.this.getBoost());
    }

    @Override
    public void normalize(float norm, float topLevelBoost) {
      this.queryNorm = norm;
      // For example, boost 2 under a top-level boost of 0.5 gives 1. Both scorer and explainDoc
      // read these fields, so normalize must run first.
      this.queryBoost = TermQuery.this.getBoost() * topLevelBoost;
    }

    private PostingsEnum postings(LeafReaderContext segment, Bits acceptDocs) throws IOException {
      if (acceptDocs instanceof Bits.MatchNoBits) return null;

      // A null state means the term does not occur in this segment, so no postings are opened.
      final TermState state = context.get(segment.ord);
      if (state != null) {
        final Terms terms = segment.reader().terms(span.field);
        if (terms != null) {
          TermsEnum iter = terms.iterator();
          // Seeking with the cached state positions the enumeration without another dictionary
          // lookup.
          iter.seekExact(span.text, state);
          // The SimScorer chooses which postings data, such as frequencies, is decoded.
          return iter.postings(acceptDocs,null,sim.postingsFlags());
        }
      }

      return null;
    }

    @Override
    public Scorer scorer(LeafReaderContext segment, Bits acceptDocs) throws IOException {
      // The weight is the same for every document in the segment. With TFIDF, for example,
      // queryNorm 0.5, queryBoost 2 and idf 3 give 9.
      float b = sim.getWeight(idf,queryNorm,queryBoost);
      PostingsEnum docs = postings(segment, acceptDocs);
      if (docs!=null) {
        return new TermScorer(docs, sim.getNormValues(segment.reader()), sim,b);
      }
      return null;
    }

    @Override
    protected Explanation explainDoc(LeafReaderContext segment, int doc) throws IOException {
      PostingsEnum docs = postings(segment, null);
      // If advance lands past doc, the document does not contain the term.
      if (docs!=null && docs.advance(doc)==doc) {
        Explanation fieldNorm = sim.explain(sim.getNormValues(segment.reader()),doc);
        Explanation freq = Explanation.match(docs.freq(),"freq()");
        Explanation queryNorm = Explanation.match(this.queryNorm,"queryNorm");
        Explanation queryBoost = TermUtils.explainBoost(this.queryBoost);
        return sim.explain(span,fieldNorm,idf,freq,null,queryNorm,queryBoost);
      }
      return Explanation.noMatch(
          String.format("weight(%s:%s in %d)",span.getField(),span.toString(),doc),
          Explanation.noMatch("no matching term")
      );
    }

    @Override
    public String toString() { return "weight(" + TermQuery.this + ")"; }
  }

  private static final class TermScorer extends PostingsScorer {
    private final SimScorer weight;
    private final NumericDocValues norms;
    private final float boost;
    public TermScorer(PostingsEnum docs, NumericDocValues norms, SimScorer weight, float boost) {
      super(docs);
      this.norms = norms;
      this.weight = weight;
      this.boost = boost;
    }
    @Override
    public float score() throws IOException {
      // With TFIDFScorer this is tf(freq) times weight times norm. For example, a frequency whose
      // tf is 2, weight 9 and norm 0.5 give 9.
      return weight.score(boost,weight.norm(norms,docID()),freq());
    }
  }
}
