/*
 * Gathers, per zone, the settings that segment caches are built from: the zone name and hidden
 * flag from the ZoneConfig, plus the schema, field resources, search config and shared
 * SearchCacheConfig from the IndexCore. The documentCache flag decides whether newDocumentCache
 * asks the shared SearchCacheConfig for a cache sized to the segment or hands back an EmptyCache.
 * The three static factories differ only in that flag. The default config turns document caching
 * on, and the delete and real-time configs turn it off.
 */
package com.bradato.lucene.cache;

import com.bradato.lucene.document.cache.CacheDocument;
import com.bradato.lucene.index.IndexCore;
import com.bradato.lucene.index.ZoneConfig;
import com.bradato.lucene.schema.IndexSchema;
import com.bradato.lucene.search.SearchConfig;
import com.bradato.lucene.util.resources.Resources;
import com.bradato.platform.util.cache.Cache;
import com.bradato.platform.util.cache.EmptyCache;

public final class SegmentCacheConfig {
  
  private final SearchCacheConfig searchCacheConfig;
  
  protected final IndexSchema schema;
  
  protected final Resources resources;
  
  protected final SearchConfig config;
  
  protected final boolean documentCache;
  
  protected final boolean autowarm;
  
  protected final String zoneName;
  
  protected final boolean hidden;
  
  protected SegmentCacheConfig(ZoneConfig zone, IndexCore core, boolean documentCache) {
    this.zoneName = zone.fqn();
    this.hidden = zone.isHidden();
    this.searchCacheConfig = core.getCacheConfig();
    this.resources = core.getFieldResources();
    this.config = this.searchCacheConfig.config;
    this.schema = core.getSchema();
    this.documentCache = documentCache;
    // Autowarm follows the searcher flag of the engine's mode. SegmentCacheCore and SegmentCaches
    // read this field to decide on static caches and initial warming.
    this.autowarm = core.getEngineDef().getMode().searcher;
  }
  
  public String zone() {
    return this.zoneName;
  }
  
  public CacheStatistics getDocumentCacheStatistics() {
    return this.searchCacheConfig.getDocumentCacheStatistics();
  }
  
  public Cache<Integer, CacheDocument> newDocumentCache(int maxDoc) {
    if (this.documentCache) {
      return this.searchCacheConfig.newDocumentCache(maxDoc);
    } else {
      // With document caching off, the shared EmptyCache instance is returned in place of a cache
      // sized to maxDoc.
      return EmptyCache.getInstance();
    }
  }
  
  public static SegmentCacheConfig getDefaultConfig(ZoneConfig zone, IndexCore core) {
    return new SegmentCacheConfig(zone, core, true);
  }
  
  public static SegmentCacheConfig getDeleteConfig(ZoneConfig zone, IndexCore core) {
    return new SegmentCacheConfig(zone, core, false);
  }
  
  public static SegmentCacheConfig getRealTimeConfig(ZoneConfig zone, IndexCore core) {
    // Like the delete config, a real-time config is built without a document cache.
    return new SegmentCacheConfig(zone, core, false); 
  }

}
