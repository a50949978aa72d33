package com.bradato.platform.util.dictionary;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An entry of a synonym dictionary: a term and the terms it expands to.
 */
public class TermExpansion implements Serializable {
  private static final long serialVersionUID = 1L;

  private final String term;
  private final List<String> expansions;

  public TermExpansion(String term, List<String> expansions) {
    this.term = term;
    // The list is copied, so later changes to the caller's list do not show, and it is read-only.
    // A null list throws NullPointerException.
    this.expansions = Collections.unmodifiableList(new ArrayList<String>(expansions));
  }

  public String getTerm() {
    return term;
  }

  /** @return the terms the term expands to, each possibly of several words */
  public List<String> getExpansions() {
    return expansions;
  }

  @Override
  public String toString() {
    return term + " => " + expansions;
  }
}
