package com.bradato.sdk.search.fields;

/**
 * What a function of two multi-valued arguments does when one runs out of values before the other.
 */
public enum MultiValueMode {
  /** The missing values count as empty. */
  FILL,
  /** The last value of the shorter argument is used again. */
  REPEAT
}
