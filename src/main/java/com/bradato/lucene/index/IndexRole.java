package com.bradato.lucene.index;

import java.io.File;

/**
 * Enumeration defining roles for each type of index managed for a single
 * search zone.
 *
 */
public enum IndexRole {

  /** The main search index. */
  SEARCH("search", "index"),

  /** Index containing only fields set in real-time for a document. */
  REALTIME_FIELDS("realtime", "rtf");

  /**
   * MAX_ORDINAL is not derived from the constants; it stays above the highest ordinal (currently
   * 1) only while it is kept in step by hand when roles are added.
   */
  public static final int MAX_ORDINAL = 3;

  private final String path, name;

  private IndexRole(String name, String path) {
    this.path = path;
    this.name = name;
  }

  public String getName() {
    return name;
  }

  public final File getPath(File root) {
    return new File(root, path);
  }

  public final String getPath() {
    return path;
  }

  /**
   * Maps an ordinal back to its role; any value other than an existing ordinal throws
   * IllegalArgumentException.
   */
  public static IndexRole valueOf(int ord) {
    if (ord == SEARCH.ordinal()) {
      return SEARCH;
    }
    if (ord == REALTIME_FIELDS.ordinal()) {
      return REALTIME_FIELDS;
    }
    throw new IllegalArgumentException("Index Role Does Not Exist: " + ord);
  }


}
