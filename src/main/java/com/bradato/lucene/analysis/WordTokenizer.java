package com.bradato.lucene.analysis;

/**
 * Character rules shared by the word tokenizing filters.
 */
public final class WordTokenizer {

  private WordTokenizer() {
  }

  /**
   * True for a character that separates the parts of a multi-part token, such as the '-' in
   * "e-mail" or the '.' in "example.com": anything but a letter, a digit or a combining mark.
   */
  public static boolean isMultiPartSeparator(final char c) {
    if (Character.isLetterOrDigit(c)) {
      return false;
    }
    // Combining marks stay in the word, and so do surrogate halves, so a character outside the BMP
    // is never split.
    switch (Character.getType(c)) {
    case Character.NON_SPACING_MARK:
    case Character.COMBINING_SPACING_MARK:
    case Character.ENCLOSING_MARK:
    case Character.SURROGATE:
      return false;
    default:
      return true;
    }
  }
}
