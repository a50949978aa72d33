/*
 * Decides how a field value becomes a TokenStreamSource: from a supplied TokenList, from a
 * LatentTokenStream handed to a StreamTokenizer, from an eagerly tokenized list, or as an empty
 * stream. Each kind of source is a per-thread instance held in a ThreadLocal and reset on each
 * call, so a returned source stays valid only until the same thread requests another of that kind.
 * TokenListSource chains TokenListStream through MultiPartTokenFilter, optionally LowerCaseFilter,
 * and then a ScopeTokenFilter picked per field. Failures inside the tokenizing block are passed to
 * result.warn and produce the empty stream.
 */
package com.bradato.lucene.analysis;

import com.bradato.lucene.index.document.TokenStreamField;
import com.bradato.lucene.schema.FieldProperties;
import com.bradato.platform.tokenizer.StreamTokenizer;
import com.bradato.sdk.esb.ProcessingResult;
import com.bradato.sdk.ingest.IngestDocument;
import com.bradato.sdk.ingest.IngestFieldValue;
import com.bradato.sdk.server.tokenization.Tokenizer;
import com.bradato.sdk.token.TokenList;

import java.io.IOException;
import java.util.Locale;

import org.apache.lucene.analysis.TokenStream;

/**
 * Creates token streams.
 */
public final class TokenStreamFactory {

  /**
   * Each thread builds the filter chain once and reuses it for every value.
   */
  private static final ThreadLocal<TokenListSource> TOKEN_LISTS =
          new ThreadLocal<TokenListSource>() {
            @Override
            protected TokenListSource initialValue() {
              return new TokenListSource();
            }
          };
  private static final ThreadLocal<LatentTokenStream> LATENT_STREAMS =
          new ThreadLocal<LatentTokenStream>() {
            @Override
            protected LatentTokenStream initialValue() {
              return new LatentTokenStream();
            }
          };
  private static final ThreadLocal<EmptyStreamSource> EMPTY_STREAMS =
          new ThreadLocal<EmptyStreamSource>() {
            @Override
            protected EmptyStreamSource initialValue() {
              return new EmptyStreamSource();
            }
          };

  /**
   * Wraps a token list.
   *
   * @param tokens the tokens to stream
   * @param locale the locale used for lowercasing
   * @param maxOffset the largest offset a token may have
   * @return the token stream source
   */
  protected static TokenStreamSource getTokenStream(TokenList tokens, Locale locale, int maxOffset) {
    // Returns the thread's shared instance; a later call on the same thread resets it under
    // earlier callers.
    final TokenListSource source = TOKEN_LISTS.get();
    source.reset(tokens, locale, maxOffset);
    return source;
  }

  /**
   * Gets the tokens for a field value.
   *
   * @param result receives warnings on tokenization failures
   * @param inputTokenizer the tokenizer providing the ingest tokenizer
   * @param properties the field properties
   * @param locale the document locale
   * @param value the field value
   * @return the token stream source, empty if the value could not be tokenized
   * @throws IOException
   */
  public static TokenStreamSource getTokenStream(
          ProcessingResult result,
          Tokenizer inputTokenizer,
          FieldProperties properties,
          Locale locale,
          IngestFieldValue value)
          throws IOException {

    final Object text = value.getValue();
    if (text == null) {
      // Without text, a supplied token list gets maxOffset 0, so TokenListStream clamps all of its
      // offsets to 0.
      if (value.getTokenList() != null) {
        return getTokenStream(value.getTokenList(), locale, 0);
      }
      return EMPTY_STREAMS.get();
    }

    try {
      final String textStr = text.toString();
      // Offsets are capped at storeMaxChars, e.g. 10,000 characters of text with storeMaxChars
      // 4096 gives maxOffset 4096.
      final int maxOffset = Math.min(properties.storeMaxChars, textStr.length());
      Tokenizer tokenizer = inputTokenizer.getIngestTokenizer(properties.schemaField, locale);

      // A supplied token list wins over tokenizing the text, but its offsets are still capped by
      // the text-derived maxOffset.
      if (value.getTokenList() != null) {
        return getTokenStream(value.getTokenList(), locale, maxOffset);
      }

      // A stream tokenizer is not run here; it is passed with the text to the thread's
      // LatentTokenStream.
      if (tokenizer instanceof StreamTokenizer) {
        final LatentTokenStream source = LATENT_STREAMS.get();

        source.reset(
                (StreamTokenizer) tokenizer, properties.schemaField, locale, textStr, maxOffset);
        return source;
      }

      try {
        final TokenList tokens = tokenizer.tokenize(properties.schemaField, locale, textStr);
        return getTokenStream(tokens, locale, maxOffset);
      } catch (Throwable e) {

        // failover
        result.warn((IngestDocument) null, e);
        // The retry uses the tokenizer obtained for a null locale. If that is the same instance,
        // the retry is skipped and the empty stream is returned. If the retry throws, the outer
        // catch warns a second time.
        final Tokenizer defaultTokenizer = inputTokenizer.getIngestTokenizer(properties.schemaField, null);
        if (defaultTokenizer != tokenizer) {
          final TokenList tokens = defaultTokenizer.tokenize(properties.schemaField, null, textStr);
          return getTokenStream(tokens, locale, maxOffset);
        }
      }
    } catch (Throwable e) {
      result.warn((IngestDocument) null, e);
    }

    return EMPTY_STREAMS.get();
  }

  private static final class TokenListSource extends TokenStreamSource<TokenListStream> {

    /**
     * Both ScopeTokenFilter chains wrap this single TokenListStream, so they share one position in
     * the token list.
     */
    private final TokenListStream stream = new TokenListStream();
    private final TokenStream filter = new MultiPartTokenFilter(stream);
    private final LowerCaseFilter streamLowerCase =
            new LowerCaseFilter(filter, LowerCaseNormalizer.getInstance());
    private final ScopeTokenFilter scopeStream = new ScopeTokenFilter(filter);
    private final ScopeTokenFilter scopeLowerCase = new ScopeTokenFilter(streamLowerCase);

    public void reset(TokenList tokens, Locale locale, int len) {
      // The locale only affects the lowercasing chain.
      this.streamLowerCase.setLocale(locale);
      // len becomes the stream's maxOffset.
      this.stream.reset(tokens, len);
    }

    @Override
    protected TokenStream _getbase() {
      // The base chain has neither lowercasing nor scope filtering applied.
      return filter;
    }

    @Override
    public TokenStream get(TokenStreamField field) {
      // ScopeTokenFilter.reset(field) returns the stream to consume, with lowercasing chosen by
      // the field.
      if (field.isIndexLowercase()) {
        return scopeLowerCase.reset(field);
      }
      return scopeStream.reset(field);
    }
  }

  public static TokenStream getEmptyStream() {
    // Uses the calling thread's empty-stream instance.
    return EMPTY_STREAMS.get().stream;
  }

  private static final class EmptyStreamSource extends TokenStreamSource<TokenStream> {

    private final EmptyTokenStream stream = new EmptyTokenStream();

    @Override
    protected TokenStream _getbase() {
      return stream;
    }

    @Override
    public TokenStream get(TokenStreamField field) {
      // The same stream is returned whatever the field.
      return stream;
    }
  }

  private static final class EmptyTokenStream extends TokenStream {

    @Override
    public boolean incrementToken() {
      return false;
    }
  }
}
