/*
 * Evaluates a where clause against a foreign-key join field and maps the matches back to
 * primary-key ordinals. get runs the inner clause over the searcher's join-cache terms for
 * foreignKey. Then, in each segment, it turns each matching foreign ordinal into its term and
 * marks the documents holding that term. It keeps only the marked documents that are also in the
 * from query, and sets every primary ordinal those documents carry. The and and or methods combine
 * this result with the caller's bits.
 */
package com.bradato.lucene.search.join.where;

import com.bradato.lucene.search.BradatoSearcher;
import com.bradato.lucene.search.QueryFlags;
import com.bradato.lucene.search.filter.FilterDocs;
import com.bradato.lucene.search.join.cardinality.OrdinalBits;
import com.bradato.lucene.search.query.BradatoQuery;
import com.bradato.lucene.util.DocConsumer;
import com.bradato.lucene.util.DocIdList;
import com.bradato.lucene.util.ordinal.OrdinalCursor;
import com.bradato.lucene.util.ordinal.SearcherTerms;
import com.bradato.lucene.util.resources.MemoryTracker;

import java.io.IOException;
import java.util.List;
import java.util.Set;

import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.index.PostingsEnum;
import org.apache.lucene.index.Terms;
import org.apache.lucene.index.TermsEnum;
import org.apache.lucene.search.DocIdSetIterator;
import org.apache.lucene.search.Scorer;
import org.apache.lucene.util.BytesRef;
import org.apache.lucene.util.FixedBitSet;

public class ForeignKeyClause extends WhereClause {
  private final WhereClause clause;
  private final String foreignKey;
  private final BradatoQuery fromQuery;
  public ForeignKeyClause(BradatoQuery fromQuery, WhereClause clause, String foreignKey) {
    this.fromQuery = fromQuery;
    this.clause = clause;
    this.foreignKey = foreignKey;
  }


  @Override
  public void collectBoosts(List<BradatoQuery> dest) {
    clause.collectBoosts(dest);
  }

  @Override
  public void traverse(Set<QueryFlags> flags, Set<String> tables) {
    clause.traverse(flags, tables);
  }

  @Override
  public OrdinalBits get(BradatoSearcher searcher, SearcherTerms terms) throws IOException {
    MemoryTracker malloc = searcher.getMemoryTracker(false);
    OrdinalBits bits = new OrdinalBits(malloc, terms.maxOrd());
    
    FilterDocs fromDocs = searcher.getFilterDocs(fromQuery);
    
    SearcherTerms foreignTerms = searcher.getJoinCache(foreignKey);
    // The inner clause is evaluated in the foreign key's ordinal space, not in the caller's terms.
    OrdinalBits foreignBits = clause.get(searcher, foreignTerms);

    for (LeafReaderContext context : searcher.getIndexReader().getSegments()) {
      DocIdList fromDocsSegment = fromDocs.bits(context);
      // A segment with no from-query documents cannot contribute any primary ordinals.
      if (fromDocsSegment.size() != 0) {
        OrdinalCursor primaryCursor = terms.cursor(context.ord);
        OrdinalCursor foreignCursor = foreignTerms.cursor(context.ord);
        // Segments missing values in either ordinal field, or whose foreign join field has no
        // indexed terms, are skipped.
        if (primaryCursor.getValueCount() <= 0 || foreignCursor.getValueCount() <= 0) {
          continue;
        }
        Terms foreignField = context.reader().terms(foreignTerms.getJoinField());
        if (foreignField == null) {
          continue;
        }
        // mark the documents of this segment whose foreign key matches the clause
        FixedBitSet docs = new FixedBitSet(context.reader().maxDoc());
        // Through Col, ordinals from foreignBits are turned into terms, and those terms' postings
        // in this segment are ORed into docs.
        foreignBits.collect(new Col(foreignCursor, foreignField.iterator(),  docs));
        // The scorer walks the segment's from-query documents restricted to docs; null means no
        // document qualifies.
        Scorer scorer = fromDocsSegment.scorer(docs);
        if (scorer == null) {
          continue;
        }

        for (int doc = scorer.nextDoc(); doc != DocIdSetIterator.NO_MORE_DOCS; doc = scorer.nextDoc()) {
          // A document may hold several primary ordinals; the loop sets each one and stops when
          // the cursor yields 0.
          for (int ord = primaryCursor.seekDocument(doc); ord != 0; ord = primaryCursor.nextOrd()) {
            bits.set(ord);
          }
        }
      }
    }
    // Ordinal 0 serves as the cursor's end value rather than a real key, so it is cleared before
    // the result is returned.
    bits.clear(0);
    return bits;
  }

  /**
   * Maps foreign ordinals to document ids within one segment, reusing a single PostingsEnum across
   * calls.
   */
  private static final class Col implements DocConsumer {
    final OrdinalCursor cursor;
    final FixedBitSet docs;
    final TermsEnum terms;
    PostingsEnum postings;
    public Col(OrdinalCursor cursor, TermsEnum terms, FixedBitSet docs) {
      this.cursor = cursor;
      this.terms = terms;
      this.docs = docs;
    }
    @Override
    public void addDoc(int ord) throws IOException {
      final BytesRef term = cursor.getTerm(ord);
      // Ordinals with no term, and terms absent from this segment's field, add no documents.
      if (term != null && terms.seekExact(term)) {
        // Flag 0 requests document ids only, and passing the previous enum lets Lucene reuse it.
        postings = terms.postings(null, postings, 0);
        docs.or(postings);
      }
    }
  }

  @Override
  public void and(BradatoSearcher searcher, SearcherTerms terms, OrdinalBits bits) throws IOException {
    // Both and and or build the full result through get before merging it, so each call repeats
    // the whole per-segment join.
    bits.and(get(searcher, terms));
  }

  @Override
  public void or(BradatoSearcher searcher, SearcherTerms terms, OrdinalBits bits) throws IOException {
    bits.or(get(searcher, terms));
  }
  
  @Override
  public int hashCode() {
    // The hash uses only the inner clause; equal instances also share fromQuery and foreignKey, so
    // the hash stays consistent with equals.
    return clause.hashCode();
  }

  @Override
  public boolean equals(Object other) {
    if (other instanceof ForeignKeyClause) {
      ForeignKeyClause o = (ForeignKeyClause)other;
      return clause.equals(o.clause) && fromQuery.equals(o.fromQuery) && foreignKey.equals(o.foreignKey);
    }
    return false;
  }

  
  @Override
  public String toString(String defaultField) {
    final StringBuilder buffer = new StringBuilder();
    buffer.append("FOREIGNKEY(");
    buffer.append(clause.toString(defaultField));
    buffer.append(", ");
    buffer.append(foreignKey);
    buffer.append(')');
    return buffer.toString();
  }
}
