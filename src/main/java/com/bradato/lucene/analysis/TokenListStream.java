/*
 * Converts a TokenList into Lucene token attributes, emitting scope starts and scope ends as
 * zero-width marker tokens and ordinary tokens with clamped, non-decreasing offsets. The
 * constructor registers the attributes once. reset(TokenList, int) sets the list and the offset
 * ceiling, and the no-argument reset() must follow to rewind the enumerator. Each incrementToken
 * call consumes the lookahead held in token and fetches the next one, returning false once that
 * lookahead is null. scopeIncrement and incAdjust carry position adjustments from a scope marker
 * over to the token that follows it.
 */
package com.bradato.lucene.analysis;

import com.bradato.sdk.token.Token;
import com.bradato.sdk.token.TokenAnnotation;
import com.bradato.sdk.token.TokenEnum;
import com.bradato.sdk.token.TokenList;

import java.io.IOException;

import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.OffsetAttribute;
import org.apache.lucene.analysis.tokenattributes.PayloadAttribute;
import org.apache.lucene.analysis.tokenattributes.PositionIncrementAttribute;
import org.apache.lucene.util.BytesRefBuilder;

/**
 * A token stream that produces tokens from a {@link TokenList}.
 */
public class TokenListStream extends TokenStream {

  private static final String[] INIT_SCOPE_NAMES = new String[0];
  private static final int[] INIT_SCOPE_STARTS = new int[0];

  private final CharTermAttribute term;
  private final TokenFlags flags;
  private final OffsetAttribute offset;
  private final PositionIncrementAttribute increment;
  private final PayloadAttribute payload;

  private final TokenEnum iter = new TokenEnum();
  private final TokenEnum scopeIter = new TokenEnum();
  private TokenList tokens;
  private Token token = null;

  private BytesRefBuilder payloadData = new BytesRefBuilder();

  /**
   * Minimum increment for a scope start: 1 at first and after any other token, 0 right after a
   * scope start so that consecutive starts share one position.
   */
  private int scopeIncrement = 1;
  /**
   * Added to the next ordinary token's increment: -1 after a scope start, 0 otherwise.
   */
  private int incAdjust = 0;
  /**
   * Ceiling for every emitted offset; it stays 0 until reset(TokenList, int), so the one-argument
   * constructor alone clamps all offsets to 0.
   */
  private int maxOffset = 0;

  public TokenListStream() {

    term = addAttribute(CharTermAttribute.class);
    flags = addAttribute(TokenFlags.class);
    offset = addAttribute(OffsetAttribute.class);
    increment = addAttribute(PositionIncrementAttribute.class);
    payload = addAttribute(PayloadAttribute.class);
  }

  public TokenListStream(TokenList tokens) {
    this();
    this.tokens = tokens;
  }

  /**
   * Does not rewind the enumerator; reset() must still be called before incrementToken.
   */
  public final void reset(TokenList newTokens, int newMaxOffset) {
    this.tokens = newTokens;
    this.maxOffset = newMaxOffset;
  }

  @Override
  public void reset() throws IOException {
    // Primes the lookahead token and clears the offset, so the first lastOffset read in
    // incrementToken is 0.
    this.token = iter.reset(tokens);
    this.scopeIncrement = 1;
    this.incAdjust = 0;
    offset.setOffset(0, 0);
  }

  /**
   * Clamps to maxOffset, e.g. an enumerator start of 120 with maxOffset 100 gives 100.
   */
  private int startOffset() {
    return Math.min(iter.startOffset(), maxOffset);
  }

  private int endOffset() {
    return Math.min(iter.endOffset(), maxOffset);
  }

  /**
   * An empty or inverted span collapses to lastOffset, and a span that starts before lastOffset is
   * moved up to it. For example, with lastOffset 7, (5,9) becomes (7,9) and (5,6) becomes (7,7).
   */
  private void setOffset(int startOffset, int endOffset, int lastOffset) {
    if (startOffset < endOffset) {

      offset.setOffset(startOffset, endOffset);
      if (offset.startOffset() < lastOffset) {
        offset.setOffset(lastOffset, Math.max(lastOffset, offset.endOffset()));
      }
    } else {
      offset.setOffset(lastOffset, lastOffset);
    }
  }

  @Override
  public final boolean incrementToken() {
    if (token != null) {
      // Read before clearAttributes so that it still holds the previous token's start offset.
      final int lastOffset = offset.startOffset();

      clearAttributes();

      if (token.isScopeStart()) {
        // Scope starts are zero-width at the token's start, never before the previous start.
        final int scopeOffset = Math.max(lastOffset, startOffset());
        flags.setTermScope();
        flags.setTokenType(TokenType.SCOPE_START);
        term.setEmpty().append(this.token);

        // Example: scopeIncrement 1 with enumerator increment 1 gives max(1,0)=1; a second start
        // right after it has scopeIncrement 0 and gets 0; the following word with increment 1 then
        // gets 1-1=0.
        increment.setPositionIncrement(Math.max(scopeIncrement, iter.increment() - 1));

        offset.setOffset(scopeOffset, scopeOffset);

        incAdjust = -1;
        scopeIncrement = 0;
      } else if (token.isScopeEnd()) {
        // Scope ends are zero-width at the token's end offset.
        final int scopeOffset = Math.max(lastOffset, endOffset());
        flags.setTermScope();
        flags.setTokenType(TokenType.SCOPE_END);
        term.setEmpty().append(this.token);

        // A scope end advances the position only when the enumerator reports a gap larger than
        // one.
        increment.setPositionIncrement(Math.max(0, iter.increment() - 1));

        offset.setOffset(scopeOffset, scopeOffset);
        incAdjust = 0;
        scopeIncrement = 1;
      } else {
        final int startOffset = startOffset();
        final int endOffset = endOffset();
        flags.setScopeDepth(0);

        // Clamped at 0 so that incAdjust of -1 cannot yield a negative increment.
        increment.setPositionIncrement(Math.max(0, iter.increment() + incAdjust));
        setOffset(startOffset, endOffset, lastOffset);

        copyTerm(token, term, flags);
        // Set after copyTerm because copyTerm clears the flags.
        if (token.containsAnnotation(TokenAnnotation.MULTIPART)) {
          flags.setTokenType(TokenType.MULTIPART);
        }

        scopeIncrement = 1;
        incAdjust = 0;
      }

      // Advancing here means the next call sees null as soon as the list is exhausted.
      this.token = iter.next();
      return true;
    }

    return false;
  }

  /**
   * Protected tokens get a "!." prefix. Unprotected text starting with '!' gets one more '!', so
   * "!x" becomes "!!x", and every unprotected term beginning with '!' begins with "!!", which
   * keeps it apart from the protected form.
   */
  private static void copyTerm(Token source, CharTermAttribute term, TokenFlags flags) {
    final String text = source.getText();
    final int length = text.length();
    if (source.containsAnnotation(TokenAnnotation.CASE_SENSITIVE)) {
      flags.clearFlags().setCaseSensitive();
    } else {
      flags.clearFlags();
    }

    if (source.containsAnnotation(TokenAnnotation.PROTECTED)) {

      final char[] dest = term.resizeBuffer(length + 2);
      dest[0] = '!';
      dest[1] = '.';
      text.getChars(0, length, dest, 2);
      term.setLength(length + 2);
      flags.setProtected();
    } else {

      if (length > 0 && text.charAt(0) == '!') {
        final char[] dest = term.resizeBuffer(length + 1);
        dest[0] = '!';
        text.getChars(0, length, dest, 1);
        term.setLength(length + 1);
      } else {
        term.setEmpty().append(text);
      }
    }
  }

  /**
   * Reports the final offset as maxOffset, with an increment of 1.
   */
  @Override
  public final void end() {
    increment.setPositionIncrement(1);
    offset.setOffset(maxOffset, maxOffset);
  }

  @Override
  public void close() throws IOException {
    // tokens is dropped even if super.close() throws, so reset(TokenList, int) must supply a list
    // before the stream is reused.
    try {
      super.close();
    } finally {
      this.tokens = null;
    }
  }
}
