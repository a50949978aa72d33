package com.bradato.lucene.analysis;

import java.io.IOException;

import org.apache.lucene.analysis.TokenFilter;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.PositionIncrementAttribute;

/**
 * A filter which emits each token with a leading space, followed by stacked
 * prefixes of that token at the same position.  Each prefix is headed by a
 * character encoding its length; prefix lengths grow by the step value, up to
 * at most 64 characters, and the last stacked term holds the whole token.
 */
public class DecimalRangeFilter extends TokenFilter {
  /**
   * Caps the stored prefix; tokens longer than 64 chars get no prefix beyond 64, and the final
   * stacked term holds only the first 64.
   */
  private static final int MAX_OFFSET = 64;

  private final CharTermAttribute	    term;
	private final PositionIncrementAttribute	increment;
  private final int step;

  /** Holds the original text for baking stacks */
  private final char[] sourceText;
  private int          offset = 0;
  private int          length = 0;

	public DecimalRangeFilter(TokenStream input,
	    int step) {
		super(input);
		if (step < 1) {
			throw new IllegalArgumentException("Step must be > 0: Was " + step);
		}
		this.step = step;
    this.sourceText = new char[MAX_OFFSET];
    // An offset beyond sourceText.length marks "no stacked prefixes pending".
    offset = sourceText.length + 1;
    this.term = addAttribute(CharTermAttribute.class);
		this.increment = addAttribute(PositionIncrementAttribute.class);
	}

	@Override
	public final boolean incrementToken() throws IOException {
    // If we have more ranges to emit, leave the stream "still" and emit them
    if (offset <= sourceText.length) {
      increment.setPositionIncrement(0);
      char[] buffer = term.buffer();
      // The length is encoded as a char offset from space, e.g. a 3-char prefix starts with '#' ('
      // ' + 3).
      buffer[0] = (char) (' ' + offset);
      // Once the next step reaches the token length, the whole stored text is emitted and the
      // stack ends.
      if (length <= offset) {
        for (int i = 0; i < length; i++) {
          buffer[i + 1] = sourceText[i];
        }
        term.setLength(length + 1);
        // Ends the stack; the next call reads a new input token.
        offset = sourceText.length + 1;
      } else {
        for (int i = 0; i < offset; i++) {
          buffer[i + 1] = sourceText[i];
        }
        term.setLength(offset + 1);
        offset += step;
      }
      return true;
    }
    
    if (input.incrementToken()) {
      // With step 2 and token "12345", emits " 12345", then prefixes of length 2 and 4, then the
      // whole "12345" headed by ' ' + 6.
      length = term.length();
      // Bake the stack
      offset = step;
      final int newLength = length + 1;
      char[] buffer = term.buffer();
      if (buffer.length < newLength) {
        buffer = term.resizeBuffer(newLength);
      }
      final int maxOffset = Math.min(sourceText.length, length);
      // Copied before the shift below so the stored text is the unshifted token.
      System.arraycopy(buffer, 0, sourceText, 0, maxOffset);
      term.setLength(newLength);
      // Shifts right from the end so no char is overwritten before it is moved.
      for (int i = length - 1; i >= 0; i--) {
        buffer[i + 1] = buffer[i];
      }
      buffer[0] = ' ';
      return true;
    }
    
		return false;
	}

	@Override
	public final void reset() throws IOException {
		super.reset();
    this.length = 0;
    offset = sourceText.length + 1;
	}
}
