/*
 * Names the searcher parameters that override buffer sizes, file size limits and skip intervals
 * for group-by, distinct, temp tables and join root and child docs, next to default constants.
 * Each getter asks the searcher for its named parameter and passes the matching search config
 * value as the default. The getters fall back to the config, not to the DEFAULT constants.
 */
package com.bradato.lucene.search;

public final class QueryLimits {

  public static final String GROUPBY_BUFFER_SIZE = "com.bradato.lucene.search.groupby.buffersize";
  /**
   * 16L << 20 is 16,777,216; the shift is done on a long.
   */
  public static final long DEFAULT_GROUPBY_BUFFER_SIZE = 16L << 20;

  public static final String GROUPBY_MAX_FILE_SIZE = "com.bradato.lucene.search.groupby.maxfilesize";
  /**
   * 1L << 30 is 1,073,741,824; the long literal keeps the shift from overflowing int.
   */
  public static final long DEFAULT_GROUPBY_MAX_FILE_SIZE = 1L << 30;

  public static final String DISTINCT_BUFFER_SIZE = "com.bradato.lucene.search.distinct.buffersize";
  /**
   * 64 * 1024 is 65,536; this default is a long, while the temp table default below is an int.
   */
  public static final long DEFAULT_DISTINCT_BUFFER_SIZE = 64 * 1024;

  public static final String TEMP_TABLE_BUFFER_SIZE = "com.bradato.lucene.search.temptable.buffersize";
  public static final int DEFAULT_TEMP_TABLE_BUFFER_SIZE = 64 * 1024;

  public static final String JOIN_BUFFER_SIZE = "com.bradato.lucene.search.join.buffersize";
  public static final long DEFAULT_JOIN_BUFFER_SIZE = 16L << 20;

  public static final String ROOT_DOCS_BUFFER_SIZE = "com.bradato.lucene.search.join.rootdocs.buffersize";
  /**
   * 8 << 20 is 8,388,608, well inside int range; the child docs default has the same value.
   */
  public static final int DEFAULT_ROOT_DOCS_BUFFER_SIZE = 8 << 20;

  public static final String CHILD_DOCS_BUFFER_SIZE = "com.bradato.lucene.search.join.childdocs.buffersize";
  public static final int DEFAULT_CHILD_DOCS_BUFFER_SIZE = 8 << 20;

  public static final String ROOT_DOCS_SKIP_INTERVAL = "com.bradato.lucene.search.join.rootdocs.skipinterval";
  /**
   * Root and child skip intervals both default to 64.
   */
  public static final int DEFAULT_ROOT_DOCS_SKIP_INTERVAL = 64;

  public static final String CHILD_DOCS_SKIP_INTERVAL = "com.bradato.lucene.search.join.childdocs.skipinterval";
  public static final int DEFAULT_CHILD_DOCS_SKIP_INTERVAL = 64;

  /**
   * Holds only static members, so it is never instantiated.
   */
  private QueryLimits() {
    // not used
  }

  public static long getJoinBufferSize(final BradatoSearcher searcher) {
    // The return type of each getter matches its default's type: long for join, group-by and
    // distinct, int for root and child docs, skip intervals and temp tables.
    return searcher.getParameter(JOIN_BUFFER_SIZE, searcher.getSearchConfig().getJoinBufferSize());
  }

  public static int getRootDocsBufferSize(final BradatoSearcher searcher) {
    return searcher.getParameter(ROOT_DOCS_BUFFER_SIZE, searcher.getSearchConfig().getRootDocsBufferSize());
  }

  public static int getChildDocsBufferSize(final BradatoSearcher searcher) {
    return searcher.getParameter(CHILD_DOCS_BUFFER_SIZE, searcher.getSearchConfig().getChildDocsBufferSize());
  }

  public static int getRootDocsSkipInterval(final BradatoSearcher searcher) {
    return searcher.getParameter(ROOT_DOCS_SKIP_INTERVAL, searcher.getSearchConfig().getRootDocsSkipInterval());
  }

  public static int getChildDocsSkipInterval(final BradatoSearcher searcher) {
    return searcher.getParameter(CHILD_DOCS_SKIP_INTERVAL, searcher.getSearchConfig().getChildDocsSkipInterval());
  }

  public static long getGroupByBufferSize(final BradatoSearcher searcher) {
    return searcher.getParameter(GROUPBY_BUFFER_SIZE, searcher.getSearchConfig().getGroupByBufferSize());
  }

  public static long getGroupByMaxFileSize(final BradatoSearcher searcher) {
    return searcher.getParameter(GROUPBY_MAX_FILE_SIZE, searcher.getSearchConfig().getGroupByMaxFileSize());
  }

  public static long getDistinctBufferSize(final BradatoSearcher searcher) {
    return searcher.getParameter(DISTINCT_BUFFER_SIZE, searcher.getSearchConfig().getDistinctBufferSize());
  }

  public static int getTempTableBufferSize(final BradatoSearcher searcher) {
    return searcher.getParameter(TEMP_TABLE_BUFFER_SIZE, searcher.getSearchConfig().getTempTableBufferSize());
  }

}
