package com.bradato.platform.util.dictionary;

import com.bradato.sdk.BradatoException;

import java.util.Locale;

/**
 * Loads the dictionaries of a project.
 */
public interface DictionaryRepository {

  /**
   * @return the named synonym dictionary for the locale, held until the reference is closed
   */
  DictionaryReference<TermExpansion> getSynonymDictionary(String name, Locale locale) throws BradatoException;
}
