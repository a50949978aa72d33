/*
 * Highlights a field from term vectors or indexed postings with positions and offsets, read
 * through TermVectorProducer.getVectorReader instead of from the stored text. The teaser
 * constructor builds a scorer over the query's highlight terms. The scope/mode constructor leaves
 * the scorer null, so collectMatches adds nothing for it.
 */
package com.bradato.lucene.document.highlight;

import com.bradato.lucene.document.DocumentBuilder;
import com.bradato.lucene.document.StoredValues;
import com.bradato.lucene.document.highlight.vector.IdfBoost;
import com.bradato.lucene.document.highlight.vector.TermBoost;
import com.bradato.lucene.document.highlight.vector.VectorReader;
import com.bradato.lucene.document.highlight.vector.VectorScorer;
import com.bradato.lucene.document.highlight.vector.VectorScorerFactory;
import com.bradato.lucene.schema.FieldDef;
import com.bradato.sdk.search.HighlightMode;
import com.bradato.sdk.search.fields.Teaser;

import java.io.IOException;
import java.util.List;

import org.apache.lucene.index.LeafReaderContext;

/**
 * A {@link Highlighter} for fields with term vectors.
 *
 */
public class TermVectorHighlighter extends Highlighter {

  private final VectorScorer scorer;
  private final TermBoost boost;
  
  public TermVectorHighlighter(DocumentBuilder builder, final Teaser teaser, FieldDef field) throws IOException {
    super(builder, teaser, field);
    builder.getIndexSchema();
    String indexField = field.getSearchField();
    
    final VectorScorerFactory termVectorFactory = builder.getHighlightTerms(teaser.getQuery());
    // The scorer is limited to the whitelist held by the Highlighter superclass.
    this.scorer = termVectorFactory.getTerms(whitelist);

    // When the fragmenter scores fragments, term weights come from IdfBoost over the field's index
    // reader and the index's maxDoc. Otherwise the shared default TermBoost is used.
    if (fragmenter.isScoring()) {
      this.boost = IdfBoost.valueOf(indexField, builder.getIndexReader(field), builder.getIndexReader().maxDoc());
    } else {
      this.boost = TermBoost.getInstance();
    }
  }

  public TermVectorHighlighter(DocumentBuilder builder, FieldDef field, String scope, HighlightMode mode) {
    super(builder, field, scope, mode);
    this.scorer = null;
    this.boost = TermBoost.getInstance();
  }

  /* (non-Javadoc)
   * @see com.bradato.lucene.document.highlight.Highlighter#getTermBoost()
   */
  @Override
  protected TermBoost getTermBoost() {
    return this.boost;
  }
  
  /* (non-Javadoc)
   * @see com.bradato.lucene.document.highlight.Highlighter#getVectorReader(com.bradato.lucene.document.StoredValues, org.apache.lucene.index.LeafReaderContext, int, int)
   */
  @Override
  protected VectorReader getVectorReader(final StoredValues text, final LeafReaderContext segment, final int tableId, final int docId) throws IOException {
    // The stored text is ignored. The result may be null when neither the term vector nor the
    // postings carry both positions and offsets.
    return getVectorReader(segment, tableId, docId);
  }

  /* (non-Javadoc)
   * @see com.bradato.lucene.document.highlight.Highlighter#collectMatches(com.bradato.lucene.document.highlight.vector.VectorReader, java.util.List)
   */
  @Override
  protected void collectMatches(VectorReader reader, List<Match> matches) throws IOException {
    // The scorer is null for the scope/mode constructor and can also be null from getTerms; in
    // either case matches is left as passed in.
    if (this.scorer != null) {
      this.scorer.score(reader, matches);
    }
  }
}
