/*
 * Splits a multi-part token into its parts. Each part is emitted at its own position, each
 * adjacent pair is emitted as a shingle stacked on its first part, and the whole trimmed span is
 * emitted once, stacked on the first part, with a position length equal to the part count. Tokens
 * that the input stacks right after the multi-part token are passed through with that same span
 * length. The token that ends the stack is held back and replayed after the last part.
 * incrementToken dispatches on lastState, which each emit method sets to pick the next step.
 */
package com.bradato.lucene.analysis;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.analysis.TokenFilter;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.OffsetAttribute;
import org.apache.lucene.analysis.tokenattributes.PayloadAttribute;
import org.apache.lucene.analysis.tokenattributes.PositionIncrementAttribute;
import org.apache.lucene.analysis.tokenattributes.PositionLengthAttribute;
import org.apache.lucene.util.AttributeSource;
import org.apache.lucene.util.BytesRef;

/**
 * Splits multi-part tokens into their parts, emitting the parts, shingles of adjacent parts
 * and the exact span, together with the tokens stacked on the multi-part token.
 */
public final class MultiPartTokenFilter extends TokenFilter {
  /**
   * Each state names the token just emitted, and incrementToken maps it to the next step; CONTINUE
   * means no split is in progress.
   */
  private static enum State {
    CONTINUE, FIRST_TOKEN, FIRST_SHINGLE, EXACT, TOKEN, SHINGLE, LAST_TOKEN;
  };

  private final BytesRef payloadBuffer = new BytesRef(10);
  private final CharTermAttribute term;
  private final TokenFlags flags;
  private final OffsetAttribute offset;
  private final PositionIncrementAttribute increment;
  private final PayloadAttribute payload;
  private final PositionLengthAttribute posLength;

  /**
   * The input token that ended a stack, replayed after the last part; it is null when the input
   * ran out.
   */
  private AttributeSource.State savedState = null;
  private int spanTokenCount = 1;
  private int spanStartOffset = 0;
  private int spanEndOffset = 0;
  private StringBuilder spanText = new StringBuilder();
  /**
   * Bounds within spanText of the current part and of the one after it; each shingle shifts the
   * second pair into the first.
   */
  private int firstTokenStart;
  private int firstTokenEnd;
  private int nextTokenStart;
  private int nextTokenEnd;
  private State lastState = State.CONTINUE;
  /**
   * The state after the first shingle. It is EXACT only when the span is exactly two parts with
   * one space between them, because that shingle already equals the span.
   */
  private State firstShingleState = State.FIRST_SHINGLE;
  /**
   * Counts the tokens at the current position, so only a multi-part token that comes first at its
   * position is split.
   */
  int stackDepth = 0;
  private final PayloadReader payloadFactory = new PayloadReader();


  public MultiPartTokenFilter(TokenStream input) {
    super(input);
    this.term = (CharTermAttribute) addAttribute(CharTermAttribute.class);
    this.flags = (TokenFlags) addAttribute(TokenFlags.class);
    this.offset = (OffsetAttribute) addAttribute(OffsetAttribute.class);
    this.increment = (PositionIncrementAttribute) addAttribute(PositionIncrementAttribute.class);
    this.payload = (PayloadAttribute) addAttribute(PayloadAttribute.class);
    this.posLength = (PositionLengthAttribute) addAttribute(PositionLengthAttribute.class);
  }

  @Override
  public void reset() throws IOException {
    super.reset();
    stackDepth = 0;
    savedState = null;
    spanTokenCount = 1;
    spanStartOffset = 0;
    spanEndOffset = 0;
    spanText.setLength(0);
    firstTokenStart = 0;
    firstTokenEnd = 0;
    nextTokenStart = 0;
    nextTokenEnd = 0;
    lastState = State.CONTINUE;
    firstShingleState = State.FIRST_SHINGLE;

    payloadBuffer.length = 0;
  }

  /**
   * Sets the offset relative to the start of the span, capped at the end of the span.
   */
  private void setOffset(int start, int end) {
    // Offsets are relative to spanText. For example, span offsets 10..14 with a 6-character
    // spanText make part 3..6 map to 13..14.
    offset.setOffset(Math.min(spanEndOffset, spanStartOffset + start),
        Math.min(spanEndOffset, spanStartOffset + end));
  }

  public static String joinTokens(String token1, String token2) {
    return token1 + ' ' + token2;
  }

  public static List<String> getTokens(String term) {
    List<String> result = new ArrayList<>();
    for (int start = nextTokenStart(term, 0); start < term.length(); ) {
      final int end = nextTokenEnd(term, start + 1);
      result.add(term.substring(start, end));
      start = nextTokenStart(term, end + 1);
    }
    return result;
  }

  private static int nextTokenEnd(final CharSequence term, int tokenStart) {
    final int termLen = term.length();
    for (int end = tokenStart; end < termLen; end++) {
      if (WordTokenizer.isMultiPartSeparator(term.charAt(end))) {
        return end;
      }
    }
    return termLen;
  }

  /**
   * Returns the index of the first non-separator at or after tokenEnd; a result equal to the
   * length means no further part.
   */
  private static int nextTokenStart(final CharSequence term, final int tokenEnd) {
    final int termLen = term.length();
    for (int start = tokenEnd; start < termLen; start++) {
      if (!WordTokenizer.isMultiPartSeparator(term.charAt(start))) {
        return start;
      }
    }
    return termLen;
  }

  /**
   * Inspects the first token and prepares the TokenFilter for the first shingle.
   */
  private boolean emitFirstToken() {
    final char[] buffer = term.buffer();
    int trimStart = 0;
    int trimEnd = term.length();
    while (trimStart < trimEnd && WordTokenizer.isMultiPartSeparator(buffer[trimStart])) {
      trimStart++;
    }
    while (trimEnd > trimStart && WordTokenizer.isMultiPartSeparator(buffer[trimEnd - 1])) {
      trimEnd--;
    }
    final int termLen = trimEnd - trimStart;
    spanText.setLength(0);
    spanText.append(buffer, trimStart, termLen);
    firstTokenStart = nextTokenStart(spanText, 0);
    firstTokenEnd = nextTokenEnd(spanText, firstTokenStart + 1);
    nextTokenStart = nextTokenStart(spanText, firstTokenEnd + 1);
    firstShingleState = State.FIRST_SHINGLE;
    // Trimming moves only the start offset; the end stays the token's own end offset.
    spanStartOffset = offset.startOffset() + trimStart;
    spanEndOffset = offset.endOffset();

    // With a single part, the term is just the trimmed text and lastState stays CONTINUE, so no
    // shingles or exact span follow.
    if (nextTokenStart < termLen) {
      // There's more than one part, so the parts, their shingles and the exact span
      // will be emitted at stacked term positions.
      spanTokenCount = 2;
      nextTokenEnd = nextTokenEnd(spanText, nextTokenStart + 1);
      if (spanText.charAt(firstTokenEnd) == ' ' && (nextTokenStart - firstTokenEnd) == 1) {
        // The first pair of tokens have a space inbetween and are next to each other, which mean's
        // they can be compared for exact matching.  We'll need an additional shingle state to
        // restart with shingle comparisons after that.
        firstShingleState = State.EXACT;
      }
      int tokenStart = nextTokenStart(spanText, nextTokenEnd + 1);
      // Counts the remaining parts; any third part resets firstShingleState, since the first
      // shingle no longer covers the whole span.
      while (tokenStart < termLen) {
        firstShingleState = State.FIRST_SHINGLE;
        final int tokenEnd = nextTokenEnd(spanText, tokenStart);
        tokenStart = nextTokenStart(spanText, tokenEnd + 1);
        spanTokenCount++;
      }
      lastState = State.FIRST_TOKEN;
    }

    // The first part keeps the input token's position increment, flags and other attributes,
    // because nothing is cleared here.
    term.setEmpty().append(spanText, firstTokenStart, firstTokenEnd);
    setOffset(firstTokenStart, firstTokenEnd);

    return true;
  }

  /**
   * Emits the current part as a token at the next position.
   */
  private boolean emitToken() {
    clearAttributes();
    term.setEmpty().append(spanText, firstTokenStart, firstTokenEnd);
    increment.setPositionIncrement(1);
    setOffset(firstTokenStart, firstTokenEnd);
    // After the final shingle nextTokenStart equals the span length, so the last part leads to
    // LAST_TOKEN.
    lastState = (nextTokenStart < spanText.length()) ? State.TOKEN : State.LAST_TOKEN;
    return true;
  }

  /**
   * Emits the current part and the next part joined by a space, with a position length of 2, then
   * shifts to the next pair. For example, parts a, b and c emit "a b" and then "b c".
   */
  public boolean emitShingle(State successState) {
    clearAttributes();
    term.setEmpty().append(spanText, firstTokenStart, firstTokenEnd)
    .append(' ')
    .append(spanText, nextTokenStart, nextTokenEnd);
    increment.setPositionIncrement(0);
    setPositionSpan(2);
    setOffset(firstTokenStart, nextTokenEnd);
    firstTokenStart = nextTokenStart;
    firstTokenEnd = nextTokenEnd;
    nextTokenStart = nextTokenStart(spanText, firstTokenEnd + 1);
    nextTokenEnd = nextTokenEnd(spanText, nextTokenStart + 1);
    lastState = successState;
    return true;
  }

  private boolean emitExact() {
    clearAttributes();
    term.setEmpty().append(spanText);
    increment.setPositionIncrement(0);
    setPositionSpan(spanTokenCount);
    setOffset(0, spanText.length());
    lastState = State.EXACT;
    return true;
  }

  private boolean emitStack() throws IOException {
    // Input tokens stacked on the multi-part token get the span's position length and payload, and
    // the state stays EXACT so further stacked tokens follow. A new position or a SCOPE_END ends
    // the stack: that token is saved and the second part is emitted instead.
    if (input.incrementToken()) {
      if (flags.getTokenType() != TokenType.SCOPE_END && increment.getPositionIncrement() == 0) {
        // Add this to the set of stacks!
        setPositionSpan(spanTokenCount);
        return true;
      } else {
        savedState = captureState();
        return emitToken();
      }
    } else {
      savedState = null;
      return emitToken();
    }
  }

  private boolean emitSavedState() throws IOException {
    lastState = State.CONTINUE;
    if (savedState != null) {
      // Offsets must not go backwards. For example, if the last part started at 12, a saved token
      // at 10..20 becomes 12..20 and one at 10..11 becomes 12..12.
      int lastOffset = offset.startOffset();
      restoreState(savedState);
      if (offset.startOffset() < lastOffset) {
        offset.setOffset(lastOffset,
            Math.max(lastOffset, offset.endOffset()));
      }
      savedState = null;
      // The replayed token may itself be a multi-part token that starts a new split.
      return handleNextToken();
    } else {
      return false;
    }
  }

  private void setPositionSpan(int tokenCount) {
    payload.setPayload(PayloadReader.getSpanPayload(tokenCount, payloadBuffer));
    posLength.setPositionLength(tokenCount);
  }

  @Override
  public boolean incrementToken() throws IOException {
    switch (lastState) {
    case FIRST_TOKEN:
      return emitShingle(firstShingleState);
    case FIRST_SHINGLE:
      return emitExact();
    case EXACT:
      return emitStack();
    case TOKEN:
      return emitShingle(State.SHINGLE);
    case SHINGLE:
      return emitToken();
    case LAST_TOKEN:
      return emitSavedState();
    default:
      // With no split in progress, the next input token goes to handleNextToken, which either
      // splits it or passes it through.
      return (input.incrementToken()) ? handleNextToken() : false;
    }
  }

  /**
   * @return Whether a token should be emitted.
   */
  private boolean handleNextToken() {
    if (increment.getPositionIncrement() != 0) {
      stackDepth = 0;
    }
    switch(flags.getTokenType()) {
    default:
      // Anything but scope and multi-part tokens is passed through here.
      stackDepth++;
      return true;

    case MULTIPART:
      stackDepth++;
      // A multi-part token that follows another token at the same position passes through unsplit.
      return (stackDepth == 1) ? emitFirstToken() : true;

    case SCOPE_START:
      return true;

    case SCOPE_END:
      return true;
    }
  }
}
