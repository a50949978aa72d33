package com.bradato.lucene.analysis;

import java.io.IOException;
import java.util.Locale;

import org.apache.lucene.analysis.TokenFilter;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;

/** Lowercases tokens whose flags request lowercasing. */

public final class LowerCaseFilter extends TokenFilter {
  private final CharTermAttribute  term;
  private final TokenFlags         flags;
  /**
   * Not final so setLocale can swap it between streams.
   */
  private CharNormalizer           normalizer;

  /**
   * Constructs a new LowerCaseFilter.
   *
   * @param input the source
   */
  public LowerCaseFilter(TokenStream input) {
    this(input, LowerCaseNormalizer.getInstance());
  }

  /**
   * Constructs a new LowerCaseFilter with the appropriate lowercase
   * normalizer for the given locale.
   *
   * @param input the source
   * @param locale
   */
  public LowerCaseFilter(TokenStream input, Locale locale) {
    this(input, getLowerCaseNormalizer(locale));
  }

  /**
   * Constructs a new LowerCaseFilter from the source using the provided
   * normalizer.
   *
   * @param input the source
   */
  public LowerCaseFilter(TokenStream input, CharNormalizer n) {
    super(input);
    normalizer = n;
    this.term = (CharTermAttribute) addAttribute(CharTermAttribute.class);
    this.flags = (TokenFlags) addAttribute(TokenFlags.class);
  }

  public void setLocale(Locale locale) {
    normalizer = getLowerCaseNormalizer(locale);
  }

  @Override
  public boolean incrementToken() throws IOException {
    if (input.incrementToken()) {
      // Only tokens flagged for lowercasing change; others pass through unchanged.
      if (flags.isLowerCase()) {
        normalizer.normalize(term);
      }
      return true;
    } else {
      return false;
    }
  }

  /**
   * Compared by language code, so any Turkish or Azeri locale, whatever its country, gets the
   * Turkish rules.
   */
  private static final String TR_LANG = new Locale("tr").getLanguage();
  private static final String AZ_LANG = new Locale("az").getLanguage();

  /**
   * Returns the CharNormalizer for the given locale. The special handling
   * for 'i' for Turkish ('I' -> 'ı'; 'İ' -> 'i') and Azeri languages is
   * used for those locales; all others use the plain lowercase normalizer.
   *
   * @param locale
   */
  public static CharNormalizer getLowerCaseNormalizer(Locale locale) {
    // A null locale falls back to the plain lowercase normalizer.
    if (locale == null) {
      return LowerCaseNormalizer.getInstance();
    }
    String language = locale.getLanguage();
    if (TR_LANG.equals(language) || AZ_LANG.equals(language)) {
      return LowerCaseTurkish.getInstance();
    }
    return LowerCaseNormalizer.getInstance();
  }
}
