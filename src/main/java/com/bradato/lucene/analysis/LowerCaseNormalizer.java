package com.bradato.lucene.analysis;

import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;

/**
 * Normalizes characters to lowercase.  The {@link Character#toLowerCase(int)} method
 * does the conversion, which means that some non-lowercase characters may be unchanged.
 * {@link LowerCaseFilter#LowerCaseFilter(TokenStream, Locale)}
 * has logic to handle 'I' locale issues for Turkish and Azeri languages.
 */
public final class LowerCaseNormalizer extends CharNormalizer {
  private static final LowerCaseNormalizer INSTANCE = new LowerCaseNormalizer();

  private LowerCaseNormalizer() {}

  /**
   * Retrieve a singleton instance of this filter.
   */
  public static LowerCaseNormalizer getInstance() {
    return INSTANCE;
  }

  @Override
  public void normalize(CharTermAttribute charTerm) {
    final char[] buffer = charTerm.buffer();
    final int length = charTerm.length();
    for (int i = 0; i < length; ) {
      // Works by code point so surrogate pairs are lowercased together; assumes the lowercase form
      // uses as many chars as the original.
      i +=
        Character.toChars(Character.toLowerCase(Character.codePointAt(buffer, i)), buffer, i);
    }
  }
}
