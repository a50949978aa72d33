package com.bradato.lucene;

import org.apache.lucene.index.Term;

/**
 * Lucene configuration constants.
 */
public final class LuceneConstants {
  /**
   * This has the same character as INTERNAL_PREFIX, so a name made from this scope also starts
   * with the internal prefix.
   */
  public static final String CURRENT_VALUE_SCOPE = ".";
  public static final String ENGINE_STATS_FEEDBACK = "engine.statistics";
  public static final String ENGINE_INFO_FEEDBACK = "engine.feedback";
  public static final String ENGINE_WARN_FEEDBACK = "engine.warning";

  /** The term value for the internal id field. */
  public static final Term UID_TERM = new Term(".id", "");

  /** Character that starts all internal Lucene field names */  
  public static final char INTERNAL_PREFIX = '.';

  /** Character that starts Lucene field variants that are added by Lucene */
  public static final char TYPE_SUFFIX_START = '(';
  /** Character that ends Lucene field variants that are added by Lucene */
  public static final char TYPE_SUFFIX_END = ')';

  /** Character identifying a normal field */
  public static final char TYPE_VARIANT_NORMAL = 'N';
  /** Character identifying a normal lowercase field */
  public static final char TYPE_VARIANT_NORMAL_LC = 'n';
  /** Character identifying a normal sortable field */
  public static final char TYPE_VARIANT_SORT = 'S';
  /** Character identifying a normal lowercase sortable field */
  public static final char TYPE_VARIANT_SORT_LC = 's';
  /** Character identifying a wildcard field */
  public static final char TYPE_VARIANT_WILDCARD = 'W';
  /** Character identifying a wildcard lowercase field */
  public static final char TYPE_VARIANT_WILDCARD_LC = 'w';
  /** Character identifying a tokenized field that can be sorted. */
  public static final char TYPE_VARIANT_TOKENIZED = 'T';
  /** Character identifying a lower case tokenized field */
  public static final char TYPE_VARIANT_TOKENIZED_LC = 't';
  /** Character identifying a spatial field that stores minimum x coordinate values. */
  public static final char TYPE_VARIANT_X_COORD_MIN = 'x';
  /** Character identifying a spatial field that stores maximum x coordinate values. */
  public static final char TYPE_VARIANT_X_COORD_MAX = 'X';
  /** Character identifying a spatial field that stores minimum y coordinate values. */
  public static final char TYPE_VARIANT_Y_COORD_MIN = 'y';
  /** Character identifying a spatial field that stores maximum y coordinate values. */
  public static final char TYPE_VARIANT_Y_COORD_MAX = 'Y';

  /**
   * The character prepended to the field names which are internally generated
   * for retrieving properly aligned offset and scope fields during scoped faceting
   */
  public static final char COMPOSITE_PREFIX = '!';

  /**
   * The character representing the start of the prefix for reserved tokens generated
   * during indexing or searching.
   */
  public static final char RESERVED_TOKEN_PREFIX = '!';
  
  /**
   * The character used to prefix scope values returned for scoped faceting
   */
  public static final char SCOPE_TOKEN_PREFIX = '$';
  
  /**
   * The character used to prefix wildcard tokens.
   */
  public static final char WILDCARD_TOKEN_PREFIX = '*';
  
  /**
   * All token prefix characters except for scope tokens are at or above this value
   */
  public static final char PROTECTED_TOKEN_PREFIX = '.';
  
  /**
   * The reserved separater between a scope name and the token when generating a token with
   * a scope prefix. 
   */
  public static final char SCOPE_SEPARATOR = ':';

  /**
   * The prefix used for all scope span tokens.
   */
  public static final String SCOPE_SPAN_TOKEN_PREFIX = toString(COMPOSITE_PREFIX, SCOPE_TOKEN_PREFIX, SCOPE_TOKEN_PREFIX);

  /**
   * The prefix used for all scope offset tokens.
   */
  public static final String SCOPE_OFFSET_TOKEN_PREFIX = toString(COMPOSITE_PREFIX, SCOPE_TOKEN_PREFIX, SCOPE_SEPARATOR);

  /**
   * The root table for bitset caches used for facet joins and other purposes.
   */
  public static final int ROOT_TABLE = 0;

  /**
   * Holds constants only, so it is never instantiated.
   */
  private LuceneConstants() {
    // no instances
  }

  /**
   * Builds the composite prefixes from their parts, so they stay in step if one of the characters
   * changes. For example, '!', '$' and ':' make "!$:".
   */
  private static String toString(char ... chars) {
    return new String(chars);
  }
}
