/*
 * Holds the tunable settings for searching: result, filter, clause and document cache sizes,
 * autowarm factors, row limits, byte sizes for group-by, distinct, temp-table, join and root/child
 * document buffers, and the cache policy for resource field types. Every field starts at a class
 * default and can be changed through its setter. valueOf builds an instance from an index's
 * searchers model by replacing the join settings and applying each configured property through
 * IndexFeature. getSearchDepth and newDocIdListCollector are the only methods that derive
 * behaviour from these values rather than just returning them.
 */
package com.bradato.lucene.search;

import com.bradato.configuration.features.core.Index;
import com.bradato.configuration.features.core.IndexProperty;
import com.bradato.configuration.features.core.IndexSearchersModel;
import com.bradato.lucene.search.join.JoinConfig;
import com.bradato.lucene.util.DocIdBitSet;
import com.bradato.lucene.util.DocIdCardinality;
import com.bradato.lucene.util.DocIdListCollector;
import com.bradato.lucene.util.resources.Resources;
import com.bradato.platform.engine.config.IndexFeature;
import com.bradato.platform.util.ref.CachePolicy;
import com.bradato.sdk.BradatoRuntimeException;
import com.bradato.sdk.error.ConfigurationError;
import com.bradato.sdk.search.JoinFacetMode;
import com.bradato.sdk.search.QueryRequest;

public class SearchConfig {
  private static final int DEFAULT_CLAUSE_CACHE_SIZE = 512;
  private static final int DEFAULT_FILTER_CACHE_SIZE = 512;
  private static final float DEFAULT_FILTER_AUTOWARM_FACTOR = 0.5f;
  private static final int DEFAULT_SEARCH_CACHE_SIZE = 512;
  private static final float DEFAULT_SEARCH_AUTOWARM_FACTOR = 0.5f;
  private static final int DEFAULT_SEARCH_CACHE_WINDOW = 50;
  private static final int DEFAULT_SEARCH_CACHE_MAX_ROWS = 500;
  private static final int DEFAULT_SEARCH_MAX_ROWS = 5000;
  private static final int DEFAULT_DOCUMENT_CACHE_MIN_SIZE = 100;
  private static final int DEFAULT_DOCUMENT_CACHE_MAX_SIZE = 512;
  private static final float DEFAULT_DOCUMENT_CACHE_LOAD_FACTOR = 0.01f;
  
  /**
   * Starts as SOFT, so isRtfCacheStatic returns false until a setter selects STATIC.
   */
  private CachePolicy rtfCachePolicy = CachePolicy.SOFT;

  /**
   * Document cache bounds start at 100 and 512 with a 0.01 load factor; the setters store any
   * value as given, so nothing here keeps min at or below max.
   */
  private int documentCacheMinSize = DEFAULT_DOCUMENT_CACHE_MIN_SIZE;
  private int documentCacheMaxSize = DEFAULT_DOCUMENT_CACHE_MAX_SIZE;
  private float documentCacheLoadFactor = DEFAULT_DOCUMENT_CACHE_LOAD_FACTOR;
  private int searchMaxRows = DEFAULT_SEARCH_MAX_ROWS;
  private int searchCacheSize = DEFAULT_SEARCH_CACHE_SIZE;
  private float searchAutowarmFactor = DEFAULT_SEARCH_AUTOWARM_FACTOR;
  private int searchCacheWindow = DEFAULT_SEARCH_CACHE_WINDOW;
  private int searchCacheMaxRows = DEFAULT_SEARCH_CACHE_MAX_ROWS;
  private int filterCacheSize = DEFAULT_FILTER_CACHE_SIZE;
  private float filterAutowarmFactor = DEFAULT_FILTER_AUTOWARM_FACTOR;
  private int clauseCacheSize = DEFAULT_CLAUSE_CACHE_SIZE;

  /**
   * Group-by buffer defaults to 16 MiB (16,777,216 bytes) and its file cap to 1 GiB (1,073,741,824
   * bytes), both computed and held as long.
   */
  private long groupByBufferSize = 16 * 1024 * 1024;
  private long groupByMaxFileSize = 1L * 1024 * 1024 * 1024;

  /**
   * Distinct buffer defaults to 64 KiB, that is 65,536 bytes.
   */
  private long distinctBufferSize = 64 * 1024;

  /**
   * Temp tables get 64 KiB, joins 16 MiB, and root and child document lists 8 MiB (8,388,608
   * bytes) each, with a skip interval of 64 for both.
   */
  private int tempTableBufferSize = 64 * 1024;
  private long joinBufferSize = 16 * 1024 * 1024;
  private int rootDocsBufferSize = 8 * 1024 * 1024;
  private int childDocsBufferSize = 8 * 1024 * 1024;
  private int rootDocsSkipInterval = 64;
  private int childDocsSkipInterval = 64;
  /**
   * Has no setter, so only valueOf replaces this default, and only when the index defines
   * searchers.
   */
  private JoinConfig joinConfig = new JoinConfig();
  
  public JoinConfig getJoinConfig() {
    return joinConfig;
  }

  public int getDocumentCacheMinSize() {
    return documentCacheMinSize;
  }

  public void setDocumentCacheMinSize(int val) {
    this.documentCacheMinSize = val;
  }

  public int getDocumentCacheMaxSize() {
    return documentCacheMaxSize;
  }

  public void setDocumentCacheMaxSize(int val) {
    this.documentCacheMaxSize = val;
  }

  public float getDocumentCacheLoadFactor() {
    return documentCacheLoadFactor;
  }

  public void setDocumentCacheLoadFactor(float documentCacheLoadFactor) {
    this.documentCacheLoadFactor = documentCacheLoadFactor;
  }

  public int getSearchMaxRows() {
    return searchMaxRows;
  }
  
  public void setSearchMaxRows(int val) {
    this.searchMaxRows = val;
  }
  
  public int getSearchCacheSize() {
    return searchCacheSize;
  }

  public void setSearchCacheSize(int searchCacheSize) {
    this.searchCacheSize = searchCacheSize;
  }

  public int getSearchCacheWindow() {
    return searchCacheWindow;
  }

  public void setSearchCacheWindow(int searchCacheWindow) {
    this.searchCacheWindow = searchCacheWindow;
  }

  public int getSearchCacheMaxRows() {
    return searchCacheMaxRows;
  }

  public void setSearchCacheMaxRows(int searchCacheMaxRows) {
    this.searchCacheMaxRows = searchCacheMaxRows;
  }

  public float getSearchAutowarmFactor() {
    return searchAutowarmFactor;
  }

  public void setSearchAutowarmFactor(float searchAutowarmFactor) {
    this.searchAutowarmFactor = searchAutowarmFactor;
  }

  public int getClauseCacheSize() {
    return clauseCacheSize;
  }
  
  public void setClauseCacheSize(int size) {
    clauseCacheSize = size;
  }
  
  public int getFilterCacheSize() {
    return filterCacheSize;
  }
  
  public void setFilterCacheSize(int size) {
    filterCacheSize = size;
  }
  
  public float getFilterAutowarmFactor() {
    return filterAutowarmFactor;
  }
  
  public void setFilterAutowarmFactor(float factor) {
    filterAutowarmFactor = factor;
  }
  
  /**
   * Gets whether to use "static" for Resource Field Types.
   * 
   * @return true if the RTF cache policy is {@link CachePolicy#STATIC}.
   */
  public boolean isRtfCacheStatic() {
    return rtfCachePolicy == CachePolicy.STATIC;
  }

  /**
   * Gets the policy to use for Resource Field Types.
   *
   * @return the RTF cache policy.
   */
  public CachePolicy getRtfCachePolicy() {
    return rtfCachePolicy;
  }

  /**
   * Sets the policy to use for Resource Field Types.
   *
   * @see CachePolicy
   *
   * @param policy external name of the RTF policy to use.
   */
  public void setRtfCachePolicy(String policy) {
    // The name is turned into a policy by CachePolicy.fromExternal; how unknown names are handled
    // is up to that method.
    rtfCachePolicy = CachePolicy.fromExternal(policy);
  }

  /**
   * Sets the policy to use for Resource Field Types.
   *
   * @see CachePolicy
   *
   * @param policy RTF policy.
   */
  public void setRtfCachePolicy(CachePolicy policy) {
    rtfCachePolicy = policy;
  }

  /**
   * Get the search depth given the results that are requested.
   * 
   * @param request the query request
   * @return the maximum depth
   */
  public long getSearchDepth(QueryRequest request) {
    // The request's own depth is capped at searchMaxRows, e.g. with the default 5000 and a
    // requested depth of 10000 the depth becomes 5000.
    long depth = Math.min(searchMaxRows, request.getSearchDepth());
    long hits = request.getRows();
    // A positive row count lifts the depth to cover the whole page, even past the cap: offset 6000
    // with 50 rows gives max(5000, 6050) = 6050, while offset 100 with 20 rows keeps 5000.
    if (hits > 0) {
      return Math.max(depth, request.getOffset() + hits);
    } else {
      // Zero or negative rows leave only the capped depth.
      return depth;
    }
  }

  public int getTempTableBufferSize() {
    return tempTableBufferSize;
  }

  public void setTempTableBufferSize(int val) {
    tempTableBufferSize = val;
  }

  public long getJoinBufferSize() {
    return joinBufferSize;
  }

  public void setJoinBufferSize(long val) {
    joinBufferSize = val;
  }

  public long getGroupByBufferSize() {
    return groupByBufferSize;
  }
  
  public void setGroupByBufferSize(long val) {
    groupByBufferSize = val;
  }
  
  public long getGroupByMaxFileSize() {
    return groupByMaxFileSize;
  }

  public void setGroupByMaxFileSize(long val) {
    groupByMaxFileSize = val;
  }

  public long getDistinctBufferSize() {
    return distinctBufferSize;
  }

  public void setDistinctBufferSize(long val) {
    distinctBufferSize = val;
  }

  public int getRootDocsBufferSize() {
    return rootDocsBufferSize;
  }

  public void setRootDocsBufferSize(int val) {
    rootDocsBufferSize = val;
  }

  public int getChildDocsBufferSize() {
    return childDocsBufferSize;
  }

  public void setChildDocsBufferSize(int val) {
    childDocsBufferSize = val;
  }

  public int getRootDocsSkipInterval() {
    return rootDocsSkipInterval;
  }

  public void setRootDocsSkipInterval(int val) {
    rootDocsSkipInterval = val;
  }

  public int getChildDocsSkipInterval() {
    return childDocsSkipInterval;
  }

  public void setChildDocsSkipInterval(int val) {
    childDocsSkipInterval = val;
  }

  /**
   * Defaults to DISTINCT mode, so this overload always yields a DocIdBitSet.
   */
  public DocIdListCollector newDocIdListCollector(Resources malloc, int maxSize) {
    return newDocIdListCollector(malloc, JoinFacetMode.DISTINCT, maxSize);
  }

  public DocIdListCollector newDocIdListCollector(Resources malloc, JoinFacetMode mode, int maxSize) {
    // Only DISTINCT selects the bitset; every other mode, including null, falls through to
    // DocIdCardinality.
    if (mode == JoinFacetMode.DISTINCT) {
      return new DocIdBitSet(malloc, maxSize);
    } else {
      return new DocIdCardinality(malloc, maxSize);
    }
  }
  
  public static SearchConfig valueOf(Index index) {
    final SearchConfig config = new SearchConfig();
    // A null index or one without searchers yields a config holding only the class defaults.
    if (index != null && index.isSetSearchers()) {
      final IndexSearchersModel m = index.getSearchers();
      // Join settings are taken from the searchers model before the properties are applied.
      config.joinConfig = JoinConfig.valueOf(m);
      if (m.isSetProperties()) {
        // Properties are applied one at a time in model order onto the same config object.
        for (final IndexProperty property : m.getProperties()) {
          try {
            IndexFeature.setProperty(config, property);
          } catch (Exception e) {
            // Any failure while applying a property, whatever its cause, stops the loop and is
            // rethrown as an invalid-property-name error naming that property, so no partly
            // configured object is returned.
            throw new BradatoRuntimeException(ConfigurationError.INVALID_PROPERTY_NAME, e, "Error setting search config property: %s", property);
          }
        }
      }
    }
    return config;
  }
}
