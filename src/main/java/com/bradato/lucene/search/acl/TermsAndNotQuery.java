/*
 * Builds, per segment, a bit set of documents that hold any of the given terms in requireField,
 * then clears those that hold any of the same terms in excludeField, and returns a scorer over the
 * result. The term list is walked once per field with a forward seekCeil cursor. equals is
 * identity and hashCode is inherited, so two instances with the same fields count as different
 * queries.
 */
package com.bradato.lucene.search.acl;

import com.bradato.lucene.search.BradatoSearcher;
import com.bradato.lucene.search.QueryFlags;
import com.bradato.lucene.search.query.BradatoQuery;
import com.bradato.lucene.search.query.BradatoWeight;
import com.bradato.lucene.search.query.BitSetScorer;
import com.bradato.lucene.search.query.ConstantWeight;
import com.bradato.lucene.search.query.QueryExplain;
import com.bradato.lucene.util.ByteTermHash;

import java.io.IOException;
import java.util.Set;

import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.index.PostingsEnum;
import org.apache.lucene.index.Terms;
import org.apache.lucene.index.TermsEnum;
import org.apache.lucene.search.Explanation;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Scorer;
import org.apache.lucene.util.Bits;
import org.apache.lucene.util.BytesRef;
import org.apache.lucene.util.FixedBitSet;

/**
 * This query will return all documents which have 
 * a value (in the required field) which is one of the given terms,
 * excluding those which have one of the terms in the exclude field.
 * 
 */
public class TermsAndNotQuery extends BradatoQuery {
  private String requireField;
  private String excludeField;
  private ByteTermHash terms;
  
  public TermsAndNotQuery(String requireField, ByteTermHash terms) {
    // excludeField is left null here, so scorer runs only the require pass.
    this(requireField, null, terms);
  }
  
  public TermsAndNotQuery(String requireField, String excludeField, ByteTermHash terms) {
    this.requireField = requireField;
    this.excludeField = excludeField;
    this.terms = terms;
  }

  @Override
  public void extractTerms(ScoreTermCollector collector) throws IOException {

  }

  @Override
  public void traverse(Set<QueryFlags> flags, Set<String> tables) {

  }

  @Override
  public BradatoWeight createWeight(IndexSearcher searcher, int flags)
      throws IOException {
    return new TermsAndNotWeight();
  }

  @Override
  public int hashCode() {
    return super.hashCode();
  }

  @Override
  public boolean equals(Object other) {
    return other == this;
  }

  @Override
  public String toString(String field) {
    return "TERMSANDNOT()";
  }

  @Override
  public TermsAndNotQuery clone() {
    return (TermsAndNotQuery) super.clone();
  }


  /**
   * Constant score weight matching the documents selected by the term lists.
   */
  private final class TermsAndNotWeight extends ConstantWeight {
    public TermsAndNotWeight() throws IOException {
      super(TermsAndNotQuery.this, TermsAndNotQuery.this.getBoost());
    }

    @Override
    public QueryExplain explain() {
      return null;
    }

    @Override
    public void resolve(BradatoSearcher searcher) throws IOException {

    }

    @Override
    public Scorer scorer(LeafReaderContext segment, Bits acceptDocs) throws IOException {
      // A new bit set is filled on each call, so explain repeats the whole term walk.
      final FixedBitSet bits = new FixedBitSet(segment.reader().maxDoc());
      // The require pass ORs in postings limited to acceptDocs.
      this.apply(bits, acceptDocs, segment.reader().terms(requireField), true);
      if (excludeField != null) {
        // The exclude pass uses the bit set itself as acceptDocs, so postings only list documents
        // already set, and andNot clears them.
        this.apply(bits, bits, segment.reader().terms(excludeField), false);
      }
      return BitSetScorer.valueOf(bits, null, 0);
    }    
	
    private void apply(FixedBitSet bits, Bits acceptDocs, Terms terms, boolean allow) throws IOException {
      if (terms != null) {
        final TermsEnum iter = terms.iterator();
        final BytesRef buffer = new BytesRef();
        final int termCount = TermsAndNotQuery.this.terms.size();
        PostingsEnum docs = null;
        
        BytesRef cursor = new BytesRef();
        // A requested term that sorts before the enum's current term is skipped without seeking;
        // seeking "c" may land on "d" as NOT_FOUND, and a following "cz" is then skipped, since no
        // term lies between.
        for (int i=0; i<termCount; i++) {
          BytesRef term = TermsAndNotQuery.this.terms.getTerm(buffer, TermsAndNotQuery.this.terms.get(i));
    
          if (term.compareTo(cursor) >= 0) {
            TermsEnum.SeekStatus status = iter.seekCeil(term);
            if ( status == TermsEnum.SeekStatus.END ) {
              // END stops the whole pass for this field, leaving any remaining requested terms
              // unchecked.
              return; // all done
            } else if ( status == TermsEnum.SeekStatus.FOUND ) {
              // The previous PostingsEnum is passed for reuse, and flags 0 asks for document ids
              // only.
              docs = iter.postings(acceptDocs, docs, 0);
              if (allow) {
                bits.or(docs);
              } else {
                bits.andNot(docs);
              }
            } 
            // After FOUND or NOT_FOUND the cursor becomes the enum's current term, which the skip
            // test above compares against.
            cursor = iter.term();
          }
        }
      }
    }

    @Override
    public Explanation explain(LeafReaderContext segment, Bits acceptDocs, int doc)
        throws IOException {
      Scorer iter = scorer(segment, acceptDocs);
      // A scorer is rebuilt to test whether the document matches before the constant-score
      // explanation is given.
      if (iter != null && iter.advance(doc) == doc) {
        return super.explain(segment, acceptDocs, doc);
      } else {
        return explainNoMatch(doc);
      }
    } 
  }
}
