package com.bradato.platform.tokenizer;

import com.bradato.sdk.server.tokenization.Tokenizer;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Names a configured tokenizer: its name, the group it belongs to and the locales it serves.
 */
public class TokenizerReference {
  private String name;
  private String group;
  private Tokenizer tokenizer;
  /**
   * Never null: the setter replaces null with an empty list, so callers can iterate without a
   * check.
   */
  private List<Locale> locales = new ArrayList<Locale>();

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  /** @return the group of tokenizers a multi-language tokenizer chooses from, or null */
  public String getGroup() {
    return group;
  }

  public void setGroup(String group) {
    this.group = group;
  }

  public Tokenizer getTokenizer() {
    return tokenizer;
  }

  public void setTokenizer(Tokenizer tokenizer) {
    this.tokenizer = tokenizer;
  }

  /** @return the locales the tokenizer serves; empty when not limited */
  public List<Locale> getLocales() {
    return locales;
  }

  public void setLocales(List<Locale> locales) {
    // The given list is kept itself, so later changes to it show through getLocales.
    this.locales = locales == null ? new ArrayList<Locale>() : locales;
  }
}
