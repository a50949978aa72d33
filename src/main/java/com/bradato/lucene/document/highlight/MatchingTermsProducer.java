/*
 * Emits, for each document, the terms of one field's term vector that sit at positions matched by
 * the field's highlight terms. collect marks matched positions in a PositionSet through the
 * scorer. When a scope is set, it widens them to every scope span that covers a match, so all
 * terms inside those scopes are emitted. extract and extractTerms then walk the vector's terms and
 * hand each term's postings to the chosen set, which writes the term to the sink. Both position
 * sets are instance state and are cleared after each document.
 */
package com.bradato.lucene.document.highlight;

import com.bradato.lucene.analysis.PayloadReader;
import com.bradato.lucene.document.DocumentBuilder;
import com.bradato.lucene.document.FieldCollector;
import com.bradato.lucene.document.highlight.vector.VectorReader;
import com.bradato.lucene.document.highlight.vector.VectorScorer;
import com.bradato.lucene.document.highlight.vector.VectorScorerFactory;
import com.bradato.lucene.schema.FieldDef;
import com.bradato.lucene.search.spans.ScopeSpan;
import com.bradato.lucene.search.spans.SpanEnum;
import com.bradato.lucene.search.spans.TermFilter;
import com.bradato.sdk.search.fields.MatchingTerms;

import java.io.IOException;

import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.index.PostingsEnum;
import org.apache.lucene.index.TermsEnum;
import org.apache.lucene.util.BytesRef;

public class MatchingTermsProducer extends TermVectorProducer {

  private final String outputName;

  private final VectorScorer scorer;
  private final PositionSet positions = new PositionSet();

  private final ScopeSpan scope;
  /**
   * Set only when a scope name is given; holds whole scope spans that contain at least one matched
   * position.
   */
  private final PositionSet scopePositions;

  private final PayloadReader payload = new PayloadReader();

  public MatchingTermsProducer(MatchingTerms source, DocumentBuilder builder, FieldDef field, String name) throws IOException {
    super(builder, field);
    this.outputName = name;

    String scopeName = source.getScope();
    if (scopeName != null) {
      this.scope = new ScopeSpan(field.getName(), scopeName, 1.0f);
      this.scopePositions = new PositionSet();
    } else {
      this.scope = null;
      this.scopePositions = null;
    }

    // Scorer restricted to the field's highlight whitelist; its collect fills positions for each
    // document.
    VectorScorerFactory termVectorFactory = builder.getHighlightTerms(null);
    this.scorer = termVectorFactory.getTerms(field.getProperties().highlight.whitelist);
  }

  @Override
  protected String getOutputName() {
    return outputName;
  }

  @Override
  protected void collect(LeafReaderContext segment, int tableId, int doc, FieldCollector sink) throws IOException {
    VectorReader reader = getVectorReader(segment, tableId, doc);
    if (reader != null) {
      try {
        // Find all the positions that match query terms and (optional) scopes.
        scorer.collect(reader, positions);
        if (scope != null) {
          try {
            if (positions.isNotEmpty()) {
              SpanEnum s = reader.spans(scope, 1.0f);
              if (s != null) {
                int maxPosition = positions.maxPosition();
                // Matched positions all lie below maxPosition, an exclusive end, so a span
                // starting there or later cannot cover one; e.g. with matches at 3 and 7,
                // maxPosition is 8 and a span starting at 8 ends the loop.
                while (s.start < maxPosition) {
                  if (positions.get(s.start, s.end)) {
                    scopePositions.add(s.start, s.end);
                  }

                  if (! s.next()) {
                    break;
                  }
                }

                extract(reader, scopePositions, sink);
              }
            }
          } finally {
            // Cleared in finally so the next document starts from an empty set even if extraction
            // throws.
            scopePositions.clear();
          }
        } else {
          extract(reader, positions, sink);
        }
      } finally {
        positions.clear();
      }
    }
  }

  protected void extract(VectorReader reader, PositionSet match, FieldCollector sink) throws IOException {
    if (match.isNotEmpty()) {
      TermsEnum terms = reader.termsEnum();
      if (terms != null) {
        extractTerms(reader, terms, match, sink);
      }
    }
  }

  protected void extractTerms(VectorReader reader, TermsEnum iter, PositionSet match, FieldCollector sink) throws IOException {
    for (BytesRef term = iter.next(); term != null; term = iter.next()) {
      if (! TermFilter.TOKENIZED.isReserved(term)) {
        PostingsEnum docs = reader.postings(iter);
        if (docs != null) {
          match.collect(term, docs, sink);
        }
      }
    }
  }

}
