package com.bradato.lucene.analysis;

import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;

/**
 * Normalizes characters to lowercase for the 'i' character.  Compatibility is
 * provided for Turkish and Azeri languages by using the appropriate semantics:
 *  - 'I' -> 'ı' (dotless 'i')
 *  - 'İ' -> 'i' (plain latin 'i')
 */
public final class LowerCaseTurkish extends CharNormalizer {
  private static final LowerCaseTurkish INSTANCE = new LowerCaseTurkish();
  private static final int DOT_ABOVE = 0x0307; // Unicode code point for COMBINING DOT ABOVE
  private static final char LOWER_DOTLESS_I = '\u0131';

  private LowerCaseTurkish() {}

  /**
   * Retrieve a singleton instance of this filter.
   */
  public static LowerCaseTurkish getInstance() {
    return INSTANCE;
  }

  @Override
  public void normalize(CharTermAttribute charTerm) {
    final char[] buffer = charTerm.buffer();
    int length = charTerm.length();
    for (int i = 0; i < length; ) {
      // Only an uppercase ASCII 'I' gets the special rule; 'İ' and other chars go through
      // Character.toLowerCase.
      if (buffer[i] == 'I') {
        // check for dotless i for Turkish and Azeri languages
        if (removeDot(buffer, i + 1, length)) {
          buffer[i] = 'i';
          // The dot was removed from the buffer, so the term is one char shorter.
          length--;
        } else {
          buffer[i] = LOWER_DOTLESS_I;
        }
        i++;
      } else {
        i += Character.toChars(Character.toLowerCase(Character.codePointAt(buffer, i)), buffer, i);
      }
    }
    charTerm.setLength(length);
  }

  /**
   * Removes the dot above that follows an I to make it a lowercase
   * latin i.
   *
   * @param buffer
   * @param index to start at to just after the I
   * @param length
   */
  private static boolean removeDot(char[] buffer, int index, final int length) {
    while (index < length) {
      int ch = Character.codePointAt(buffer, index);
      if (ch == DOT_ABOVE) {
        // Remove the combining dot above
        for (int ii = index + 1; ii < length; ii++) {
          // Shifts the tail left over the dot; the caller shortens the length.
          buffer[ii - 1] = buffer[ii];
        }
        return true;
      }
      if (Character.getType(ch) != Character.NON_SPACING_MARK) {
        // there's stuff between and we can't remove the dot
        return false;
      }
      index += Character.charCount(ch);
    }
    return false;
  }
}
