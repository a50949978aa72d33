package com.bradato.platform.tokenizer;

import java.util.Locale;

/**
 * A tokenizer that picks, for each locale, the tokenizer of its group serving that locale, and
 * falls back to a default tokenizer and locale.
 */
public class MultiLanguageConfig {
  private String name;
  /**
   * Compared with TokenizerReference.getGroup to find the tokenizers this config picks from.
   */
  private String group;
  private String defaultTokenizerName;
  /**
   * Used when text comes without a locale of its own.
   */
  private Locale defaultLocale;

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  /** @return the group whose tokenizers are chosen from */
  public String getGroup() {
    return group;
  }

  public void setGroup(String group) {
    this.group = group;
  }

  /** @return the name of the tokenizer used when none of the group serves the locale */
  public String getDefaultTokenizerName() {
    return defaultTokenizerName;
  }

  public void setDefaultTokenizerName(String defaultTokenizerName) {
    this.defaultTokenizerName = defaultTokenizerName;
  }

  /** @return the locale assumed for text without one */
  public Locale getDefaultLocale() {
    return defaultLocale;
  }

  public void setDefaultLocale(Locale defaultLocale) {
    this.defaultLocale = defaultLocale;
  }
}
