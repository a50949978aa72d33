package com.bradato.lucene.analysis;

import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.CharTermAttributeImpl;

/**
 * Normalizes strings or the characters of a CharTermAttribute.
 */
public abstract class CharNormalizer {

  /**
   * Normalizes the characters of a CharTermAttribute.
   *
   * @param charTerm
   */
  public abstract void normalize(CharTermAttribute charTerm);

  /**
   * Normalizes the characters in a string.
   *
   * @param value to normalize
   * @return value after characters have been normalized
   */
  public String normalize(String value) {
    // A fresh attribute per call lets subclasses implement only the attribute form; the string is
    // rebuilt from the normalized buffer.
    CharTermAttributeImpl charTerm = new CharTermAttributeImpl();
    charTerm.append(value);
    normalize(charTerm);
    return charTerm.toString();
  }
}
