/*
 * Matches every term that a subclass's terms(Terms) enumerator yields for one field, and turns
 * that term set into concrete term spans, term queries or per-document position lists. rewrite and
 * weight expand the terms across all index segments into TermSpans that share a TermContext per
 * term, then wrap them in a DisjunctionSpan; they throw once maxPhraseTerms distinct terms are
 * exceeded. toQuery expands under a tighter term cap plus a document-frequency cap into a
 * max-scoring disjunction of term queries, and returns null when either cap is hit. spans instead
 * reads postings for the reader's current document and replays them, sorted, through
 * CachedSpanEnum. Serialization writes the field and both limits after the superclass state.
 */
package com.bradato.lucene.search.spans;

import com.bradato.lucene.analysis.PayloadReader;
import com.bradato.lucene.document.highlight.Match;
import com.bradato.lucene.index.memory.DocumentIndexReader;
import com.bradato.lucene.index.memory.MemoryIndexReader;
import com.bradato.lucene.index.memory.MemoryProxField;
import com.bradato.lucene.schema.FieldProperties;
import com.bradato.lucene.search.bool.BooleanScoreMode;
import com.bradato.lucene.search.bool.DisjunctionQuery;
import com.bradato.lucene.search.query.BradatoQuery;
import com.bradato.lucene.search.query.NonMatchingQuery;
import com.bradato.sdk.BradatoIOException;
import com.bradato.sdk.error.SearchEngineError;
import com.bradato.sdk.ingest.IngestFieldValue;
import com.bradato.sdk.search.relevancy.ScoreMode;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexReaderContext;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.index.PostingsEnum;
import org.apache.lucene.index.TermContext;
import org.apache.lucene.index.Terms;
import org.apache.lucene.index.TermsEnum;
import org.apache.lucene.search.BoostAttribute;
import org.apache.lucene.search.Explanation;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.util.BytesRef;

public abstract class MultiTermSpan extends Span {
  
  /**
   * Hard cap on terms expanded by toQuery, applied even when maxTerms is unlimited.
   */
  private static final int MAX_BOOLEAN_SIZE = 350;
  /**
   * Serves both as the floor and as the divisor of toQuery's document-frequency cap: 5,000,000
   * docs give max(1000, 5000) = 5000, while 200,000 docs give max(1000, 200) = 1000.
   */
  private static final int DOC_FREQ_FACTOR = 1000;

  protected String field;
  /**
   * -1 means unlimited; getMaxTerms maps it to Integer.MAX_VALUE.
   */
  private int maxTerms = -1;
  /**
   * Distinct-term limit for rewrite; 5000 is also used when no FieldProperties are given.
   */
  private int maxPhraseTerms = 5000;

  /**
   * Leaves field null and the limits at their defaults until readExternal fills them.
   */
  @SuppressWarnings("unused")
  protected MultiTermSpan() {
    // for deserialization
  }

  public MultiTermSpan(String field, FieldProperties properties, float boost) {
    super(boost);
    this.field = field;
    if (properties != null) {
      this.maxTerms = properties.wildcardMaxTerms;
      this.maxPhraseTerms = properties.wildcardMaxPhraseTerms;
    } else {
      this.maxTerms = -1;
      this.maxPhraseTerms = 5000;
    }
  }

  public MultiTermSpan(String field, int wildcardMaxTerms, int wildcardMaxPhraseTerms, float boost) {
    super(boost);
    this.field = field;
    this.maxTerms = wildcardMaxTerms;
    this.maxPhraseTerms = wildcardMaxPhraseTerms;
  }

  public String getField() {
    return field;
  }

  /**
   * Any value of -1 or below counts as unlimited; 0 stays 0, so 0 allows no terms at all.
   */
  public int getMaxTerms() {
    return maxTerms > -1 ? maxTerms : Integer.MAX_VALUE;
  }

  /**
   * With maxTerms -1 this gives 350; with maxTerms 100 it gives 100.
   */
  public int getMaxBooleanTerms() {
    return Math.min(MAX_BOOLEAN_SIZE, getMaxTerms());
  }

  @Override
  public void extractTerms(BradatoQuery.ScoreTermCollector collector) throws IOException {
    // don't include the terms, let the default scoring algorithm handle
    // them
  }

  /**
   * Returns an enumerator over the matching terms of the given field terms, or null when none can
   * match; every caller here treats null as no match.
   */
  public abstract TermsEnum terms(Terms terms) throws IOException;

  @Override
  public final boolean match(MemoryIndexReader reader) throws IOException {
    // True only if the field exists in the memory index and the enumerator yields at least one
    // term.
    final Terms terms = reader.getField(this.field);
    if (terms != null) {
      final TermsEnum iter = terms(terms);
      return iter != null && iter.next() != null;
    } else {
      return false;
    }
  }

  @Override
  public void collect(MemoryIndexReader reader, OffsetCollector offsets) throws IOException {
    Terms terms = reader.getField(this.field);
    // Offsets are collected only when the field indexed them; otherwise nothing is added to the
    // collector.
    if(terms != null && terms.hasOffsets()) {
      super.collect(reader, offsets);
    }
  }


  /**
   * Returns null when expansion exceeds a cap. Zero terms give a query that matches nothing, one
   * term gives a single TF-IDF term query, and several give a MAX disjunction, so a document
   * scores as its best-matching term.
   */
  public BradatoQuery toQuery(IndexReader reader) throws IOException {
    // cap the summed document frequency of the expanded terms
    int maxDocFreq = Math.max(DOC_FREQ_FACTOR, reader.maxDoc()/ DOC_FREQ_FACTOR);
    List<TermSpan> terms = new ArrayList<TermSpan>();

    // expansion here is limited by maxBooleanTerms, not maxTerms
    if (expand(reader, terms, getMaxBooleanTerms(), maxDocFreq)) {
      if(terms.size() == 0) {
        return NonMatchingQuery.getInstance();
      }
      else if(terms.size() == 1) {
        return new TermQuery(terms.get(0), ScoreMode.TFIDF);
      }
      else {
        BradatoQuery[] clauses = new BradatoQuery[terms.size()];
        for(int  i = 0; i < clauses.length; i++) {
          clauses[i] = new TermQuery(terms.get(i), ScoreMode.TFIDF);
        }

        return new DisjunctionQuery(clauses, BooleanScoreMode.MAX);
      }
    } else {
      return null;
    }
  }

  @Override
  public final SpanWeight weight(SpanQuery query, SimScorer sim, IndexSearcher searcher) throws IOException {
    // Delegates to the span that rewrite produces and returns null when rewrite yields null.
    Span rewrite = rewrite(searcher.getIndexReader());
    if (rewrite != null) {
      return rewrite.weight(query, sim, searcher);
    } else {
      return null;
    }
  }

  @Override
  public Span rewrite(IndexReader reader) throws IOException {
    List<TermSpan> terms = new ArrayList<TermSpan>();
    // Only the term count is limited here; a maxDocFreq of 0 disables the frequency check in
    // expand.
    if (expand(reader, terms, maxPhraseTerms, 0)) {
      if(terms.size() == 0) {
        // An empty disjunction keeps a valid span that matches nothing, instead of null.
        return new DisjunctionSpan(Span.EMPTY_ARRAY, this.boost);
      }
      else if(terms.size() == 1) {
        // The lone TermSpan is returned as expand built it, with boost 1.0.
        return terms.get(0);
      }
      else {
        return new DisjunctionSpan(Span.toArray(terms), this.boost);
      }
    } else {
      throw new BradatoIOException(SearchEngineError.QUERY_LIMIT_EXCEEDED,
                                   "%s expansion exceeds limit of %d terms",
                                   toString(), maxPhraseTerms);
    }
  }

  /**
   * Expands the matching terms of all segments into term spans.
   * Returns false if more than maxExpansion distinct terms are found or, when
   * maxDocFreq is not 0, the summed document frequency exceeds maxDocFreq.
   */
  private boolean expand(IndexReader reader, List<TermSpan> rewrite, int maxExpansion, int maxDocFreq) throws IOException {
    // Keyed by the span's copied text, so a term seen in several segments maps to one TermSpan
    // whose TermContext gathers the state of every segment.
    Map<BytesRef, TermSpan> cache = new HashMap<BytesRef, TermSpan>();
    IndexReaderContext root = reader.getContext();
    int count = 0;
    int totalDocFreq = 0;
    for (LeafReaderContext ctx : root.leaves()) {
      Terms terms = ctx.reader().terms(getField());
      if (terms == null) {
        continue;
      }
      TermsEnum iter = terms(terms);
      if (iter == null) {
        continue;
      }
      for (BytesRef term = iter.next(); term != null; term = iter.next()) {
        TermSpan span = cache.get(term);
        if (span == null) {
          // Only new distinct terms count toward the limit: with maxExpansion 350, the 351st
          // distinct term returns false, but terms repeated in later segments never do.
          if(count >= maxExpansion)
            return false;

          span = new TermSpan(new TermContext(root), field, BytesRef.deepCopyOf(term), 1.0f);
          count++;
          rewrite.add(span);
          cache.put(span.text, span);
        }
        // The frequency is summed per segment occurrence. With a cap of 1000, terms with doc
        // frequencies 600 and 500 reach 1100 and abort the expansion.
        totalDocFreq += iter.docFreq();
        if(maxDocFreq != 0 && totalDocFreq > maxDocFreq) {
          // wildcard query is excessively broad, so we bail out early
          return false;
        }
        // Records this leaf's term state under its ordinal, so the TermSpan can later seek the
        // term in that segment without enumerating the terms again.
        span.context.register(iter.termState(), ctx.ord, iter.docFreq(), iter.totalTermFreq());
      }
    }

    return true;
  }

  @Override
  public int hashCode() {
    // Uses only the field, which stays consistent with equals because equal spans share the field.
    return field.hashCode();
  }

  @Override
  public boolean equals(Object other) {
    if (other instanceof MultiTermSpan) {
      MultiTermSpan o = (MultiTermSpan) other;
      return maxTerms == o.maxTerms && maxPhraseTerms == o.maxPhraseTerms
             && field.equals(o.field);
    }
    return false;
  }

  @Override
  public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
    // The read order must mirror writeExternal exactly: superclass state, field, maxTerms,
    // maxPhraseTerms.
    super.readExternal(in);
    field = in.readUTF();
    maxTerms = in.readInt();
    maxPhraseTerms = in.readInt();
  }

  @Override
  public void writeExternal(ObjectOutput out) throws IOException {
    super.writeExternal(out);
    out.writeUTF(field);
    out.writeInt(maxTerms);
    out.writeInt(maxPhraseTerms);
  }

  @Override
  public final SpanEnum spans(DocumentIndexReader reader, float scorer) throws IOException {
    // Returns null when the field is missing, the enumerator is null, or no term occurs in the
    // current document.
    Terms terms = reader.terms(getField());
    TermsEnum iter = null == terms ? null : terms(terms);
    if (null != iter) {
      PayloadReader payload = new PayloadReader();
      int doc = reader.doc();
      // Lets the terms enumerator attach a boost to each term; the boost is read after each next()
      // call, so it applies to the current term.
      BoostAttribute boostAtt = iter.attributes().addAttribute(BoostAttribute.class);

      PostingsEnum docsEnum = null;
      ArrayList<CachedSpan> matches = new ArrayList<CachedSpan>();

      // We load the postings here and only create spans for
      // a single document
      for (BytesRef term = iter.next(); term != null; term = iter.next()) {
        // The postings enum is reused across terms, and offsets are requested because each
        // CachedSpan stores start and end offsets.
        docsEnum = iter.postings( null, docsEnum, PostingsEnum.OFFSETS|PostingsEnum.PAYLOADS );
        if (docsEnum != null) {
          // advance returns the first document at or after doc, so only an exact hit means the
          // term occurs in this document.
          int testDoc = docsEnum.advance(doc);
          if (testDoc == doc) {
            // Copied because the enumerator may reuse the bytes of term on its next call.
            BytesRef t = BytesRef.deepCopyOf(term);
            final int freq = docsEnum.freq();
            final float idf = reader.idf(t);
            // Splits the term's weight across its positions, so they sum to idf*scorer*boost: idf
            // 2, scorer 1, boost 1 and freq 4 give 0.5 per position.
            final float s = idf * scorer * boostAtt.getBoost() / freq;
            for (int i=0; i<freq; i++) {
              final int pos = docsEnum.nextPosition();
              final BytesRef p = docsEnum.getPayload();
              if (p != null) {
                // A payload gives the number of positions the token covers, so the span ends at
                // pos plus that width; without one it covers a single position.
                int span = payload.load(p.bytes, p.offset, p.length).span();
                matches.add(new CachedSpan(docsEnum, t, pos, pos + span, s));
              } else
                matches.add(new CachedSpan(docsEnum, t, pos, pos + 1, s));
            }
          }
        }
      }
      if (matches.size() > 0) {
        CachedSpan[] sorted = matches.toArray(new CachedSpan[matches.size()]);
        // Sorted by Match order, so CachedSpanEnum can replay the positions in sequence.
        Arrays.sort(sorted);
        return new CachedSpanEnum(doc, sorted);
      }
    }

    return null;
  }

  /**
   * Snapshot of one position's match and ingest field value, taken while the shared postings enum
   * is still on that position, since the enum moves on afterwards.
   */
  private final static class CachedSpan implements Comparable<CachedSpan> {
    private final Match match;
    private final IngestFieldValue value;

    public CachedSpan(PostingsEnum docs, BytesRef t, int start, int end, float score) throws IOException {
      this.match = new Match(t, start, end, docs.startOffset(), docs.endOffset(), score);
      this.value = MemoryProxField.getIngestFieldValue(docs);
    }

    @Override
    public int compareTo(CachedSpan other) {
      return this.match.compareTo(other.match);
    }
  }

  /**
   * SpanEnum for cached matches, which are
   * only valid for a single document.
   */
  private final static class CachedSpanEnum extends SpanEnum {
    private final int seekDoc;
    private final CachedSpan[] matches;

    /**
     * -1 means before the first match; first() resets it so the matches can be replayed.
     */
    private int cursor = -1;

    public CachedSpanEnum(int seekDoc, CachedSpan[] matches) {
      this.seekDoc = seekDoc;
      this.matches = matches;
    }

    /**
     * Frequency accumulation, scoring and explanation are not supported and throw; these cached
     * spans are only iterated and collected.
     */
    @Override
    public void addFreq(float freq, int width) {
      // should not be called
      throw new UnsupportedOperationException();
    }

    @Override
    public float score(float idf) {
      // should not be called
      throw new UnsupportedOperationException();
    }

    @Override
    public Explanation[] explain(Explanation idf) {
      // should not be called
      throw new UnsupportedOperationException();
    }

    @Override
    public float positionScore(int span) {
      return 1f;
    }

    @Override
    public void collect(OffsetCollector collector) throws IOException {
      // Reports the match at the cursor, so it is only meaningful after next() has returned true.
      collector.collect(matches[cursor].value, matches[cursor].match);
    }

    @Override
    public int nextDocInternal() throws IOException {
      // the only document is seekDoc; afterwards the enum is exhausted
      doc = (doc < this.seekDoc ? this.seekDoc : Integer.MAX_VALUE);
      return doc;
    }

    @Override
    public int advanceInternal(int target) throws IOException {
      // With seekDoc 7, advance(5) from a document before 7 lands on 7, while advance(8), or any
      // advance once on 7, exhausts the enum.
      doc = (doc < this.seekDoc && target <= this.seekDoc ? this.seekDoc : Integer.MAX_VALUE);
      return doc;
    }

    @Override
    public boolean first() {
      cursor = -1;
      return this.next();
    }

    @Override
    public boolean next() {
      // Copies the match's positions into the inherited start, end and length fields that callers
      // read.
      if (++cursor < matches.length) {
        Match m = matches[cursor].match;
        start = m.startPos;
        end = m.endPos;
        length = end - start;
        return true;
      } else
        return false;
    }
  }
}
