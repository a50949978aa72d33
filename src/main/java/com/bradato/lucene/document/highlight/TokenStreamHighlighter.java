/*
 * Highlights a field by re-tokenizing its stored text at query time instead of reading term
 * vectors. getVectorReader runs each stored value through the field's query tokenizer and
 * lowercases the tokens. It keeps only the terms the scorer accepts, with their positions and
 * offsets, in an in-memory VectorTerms. collectMatches then scores that reader against the query's
 * highlight terms.
 */
package com.bradato.lucene.document.highlight;

import com.bradato.lucene.analysis.LowerCaseFilter;
import com.bradato.lucene.analysis.TokenListStream;
import com.bradato.lucene.document.DocumentBuilder;
import com.bradato.lucene.document.StoredValues;
import com.bradato.lucene.document.highlight.vector.VectorReader;
import com.bradato.lucene.document.highlight.vector.VectorScorer;
import com.bradato.lucene.document.highlight.vector.VectorScorerFactory;
import com.bradato.lucene.document.highlight.vector.VectorTerms;
import com.bradato.lucene.schema.FieldDef;
import com.bradato.platform.tokenizer.StreamTokenizer;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.search.fields.Teaser;
import com.bradato.sdk.server.tokenization.Tokenizer;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.OffsetAttribute;
import org.apache.lucene.analysis.tokenattributes.PositionIncrementAttribute;
import org.apache.lucene.analysis.tokenattributes.TermToBytesRefAttribute;
import org.apache.lucene.util.BytesRef;

/**
 * A {@link Highlighter} that uses a Tokenizer to create offsets for the provided field on the fly.
 *
 */
public class TokenStreamHighlighter extends Highlighter {

  private final VectorScorer vectorScorer;
  private final Tokenizer tokenizer;
  private final Locale locale;

  /**
   * Creates a new instance of TokenStreamHighlighter.
   */
  public TokenStreamHighlighter(DocumentBuilder builder, Teaser teaser, FieldDef field) throws IOException {
    super(builder, teaser, field);

    VectorScorerFactory termVectorFactory = builder.getHighlightTerms(teaser.getQuery());
    vectorScorer = termVectorFactory.getTerms(whitelist);
    tokenizer = properties.getTokenizer(teaser.getTokenizer());
    locale = builder.getLocale();
  }

  @Override
  protected Encoder getDefaultEncoder(){
    return new Encoder(highlightScope, matchScope);
  }

  /* (non-Javadoc)
   * @see com.bradato.lucene.document.highlight.Highlighter#getVectorReader(com.bradato.lucene.document.StoredValues)
   */
  @Override
  protected VectorReader getVectorReader(StoredValues text) throws IOException {
    // Without a scorer there is nothing to match, so no reader is built. A reader is also withheld
    // when no accepted term was found in any value.
    if (vectorScorer != null) {
      VectorTerms terms = new VectorTerms();
      // pos starts at -1, so a first token with an increment of 1 lands at position 0. add returns
      // the last position plus 100, so if one value ends at position 4, the next value continues
      // from 104 and its tokens never look adjacent to the previous value's.
      int pos = -1;
      for (int i = 0; i < text.size(); i++) {
        // Token offsets are relative to each value, so they are shifted by the value's start
        // offset within the whole stored text.
        final int baseOffset = text.getStartOffset(i);
        pos = add(terms, getTokenStream(locale, text.getValue(i)), pos, baseOffset);
      }
      if (terms.size() != 0) {
        return new VectorReader(getTermBoost(), terms);
      }
    }
    return null;
  }

  /* (non-Javadoc)
   * @see com.bradato.lucene.document.highlight.Highlighter#collectMatches(com.bradato.lucene.document.highlight.vector.VectorReader, java.util.List)
   */
  @Override
  protected void collectMatches(VectorReader reader, List<Match> matches) throws IOException {
    vectorScorer.score(reader, matches);
  }

  /**
   * A StreamTokenizer supplies its index token stream directly; the token list of any other
   * tokenizer is wrapped in a TokenListStream. A BradatoException gives null, which add treats as
   * a value without tokens.
   */
  private TokenStream getTokenStream(Locale locale, String value) throws IOException {
    try {
      Tokenizer queryTokenizer = tokenizer.getQueryTokenizer(null, locale);
      if (queryTokenizer instanceof StreamTokenizer) {
        StreamTokenizer streamTokenizer = (StreamTokenizer) queryTokenizer;
        return new LowerCaseFilter(streamTokenizer.getIndexStream(null, value), locale);
      }
      TokenListStream stream = new TokenListStream();
      stream.reset(queryTokenizer.tokenize(null, locale, value), value.length());
      return new LowerCaseFilter(stream, locale);
    } catch (BradatoException ex) {
      return null;
    }
  }

  /**
   * Even for a null stream the returned position is advanced by 100, keeping the gap between
   * values.
   */
  private int add(VectorTerms terms, TokenStream stream, int pos, int offset) throws IOException {
    if (stream != null) {
      TermToBytesRefAttribute term = stream.addAttribute(TermToBytesRefAttribute.class);
      PositionIncrementAttribute incr = stream.addAttribute(PositionIncrementAttribute.class);
      OffsetAttribute offsets = stream.addAttribute(OffsetAttribute.class);
      // The same BytesRef instance is refilled by fillBytesRef for every token, so its contents
      // change on each incrementToken.
      BytesRef bytesRef = term.getBytesRef();

      // reset before the first incrementToken and end afterwards follow the TokenStream contract;
      // close is in finally so the stream is released even when tokenizing fails.
      stream.reset();
      try {
        while (stream.incrementToken()) {
          term.fillBytesRef();
          int startOffset = offset + offsets.startOffset();
          int endOffset = offset + offsets.endOffset();
          // Positions advance for every token, including rejected ones, so accepted terms keep
          // their true distances.
          pos += incr.getPositionIncrement();

          if (vectorScorer.accept(bytesRef)) {
            terms.get(bytesRef).add(pos, startOffset, endOffset);
          }
        }
        stream.end();
      } finally {
        stream.close();
      }
    }
    return pos + 100;
  }

}
