package com.bradato.platform.util.linguistics;

/**
 * Guesses the language of a text.
 */
public interface LanguageIdentifier {

  /**
   * @return the language code of the text, or null when it cannot be told
   */
  String identify(String text);
}
