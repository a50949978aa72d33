/*
 * Builds and caches the term-ordinal maps that join documents on two fields across all segments of
 * a searcher view. The public get resolves each field's join field name and picks a cache key. The
 * private get either reuses a cached JoinKeyMap or builds one with init, wraps it in a JoinCache
 * and stores it. Either way, the map is applied to the view's current segment offsets and doc
 * terms to produce the JoinKey, and init runs the per-segment term enumerations of the fields
 * through one MergeQueue.
 */
package com.bradato.lucene.cache;

import com.bradato.lucene.LuceneUtils;
import com.bradato.lucene.index.CoreReader;
import com.bradato.lucene.schema.FieldDef;
import com.bradato.lucene.search.SearcherView;
import com.bradato.lucene.util.ordinal.DocTerms;
import com.bradato.lucene.util.ordinal.JoinKey;
import com.bradato.lucene.util.ordinal.JoinKeyMap;
import com.bradato.lucene.util.ordinal.MergeQueue;
import com.bradato.lucene.util.ordinal.OrdinalEnum;
import com.bradato.lucene.util.ordinal.OrdinalMap;
import com.bradato.lucene.util.resources.MemoryTracker;
import com.bradato.lucene.util.resources.Resources;
import com.bradato.platform.util.cache.Cache;
import com.bradato.sdk.BradatoIOException;
import com.bradato.sdk.error.SearchEngineError;

import java.io.Closeable;
import java.io.IOException;

public final class JoinCacheCore implements Closeable {
  private Cache<SearcherView.CacheKey<String>, JoinCache> caches;
  
  public JoinCacheCore() {
    caches = new CloseableCache<SearcherView.CacheKey<String>, JoinCache>(255, 1024, 0.0f);
  }
  
  protected final String getJoinField(FieldDef field) 
      throws BradatoIOException {
    String fieldName = field.getJoinField();
    if (fieldName != null) {
      return fieldName;
    } 
    throw new BradatoIOException(SearchEngineError.INVALID_JOIN_KEY,
        "Join not supported on field: %s", field.getName());
  }
  
  public JoinKey get(Resources  resources, SearcherView view,
                     FieldDef  primary, FieldDef foreign)
       throws BradatoIOException {
    String primaryField = getJoinField(primary);
    // Reference equality marks a self-join, which reuses one name and builds a single-field map.
    String foreignField = primary == foreign ? primaryField 
                        : getJoinField(foreign);
    try {
      if (primary == foreign) {
        return get(resources, view.newCacheKey(primaryField), view, primary, foreign);
      } else if (primaryField.compareTo(foreignField) > 0) {
        String key = foreignField + '=' + primaryField;
        return get(resources, view.newCacheKey(key), view, foreign, primary)
                    .inverse();
      }else {
        String key = primaryField + '=' + foreignField;
        return get(resources, view.newCacheKey(key), view, primary, foreign);
      }
    } catch (IOException e) {
      throw new BradatoIOException(SearchEngineError.FIELD_CACHE_ERROR, e,
          "Failed to load Join Cache on %s=%s: %s", 
          primary.getName(), foreign.getName(), e);
    }
  }
  
  private JoinKey get(Resources resources, SearcherView.CacheKey<String> key, 
      SearcherView view, FieldDef primary, FieldDef foreign) throws IOException {
    CoreReader  reader       = view.getIndexReader();
    DocTerms[]  primaryTerms = reader.getDocTerms(resources, primary);
    // Doc terms are fetched on every call, hit or miss, because the cached map is applied to the
    // current view's segments.
    DocTerms[]  foreignTerms = primary != foreign
                                  ? reader.getDocTerms(resources, foreign)
                                  : primaryTerms;
    JoinCache    cacheHit    = caches.get(key);
    if (cacheHit != null) {
      JoinKeyMap cacheValue = cacheHit.get(resources);
      // A null value means the soft-held map was collected, so the code falls through and rebuilds
      // it.
      if (cacheValue != null) {
        return cacheValue.apply(reader.getSegmentOffsets(),
                                primaryTerms, foreignTerms);
      }
    }
    long         startNanos  = System.nanoTime();
    // The tracker records the bytes allocated while building, so JoinCache can charge and free
    // that fixed amount later.
    MemoryTracker mem        = new MemoryTracker(reader.getFieldResources());
    JoinKeyMap    result     = init (mem, primary, foreign, primaryTerms, 
                                                            foreignTerms);
    long         totalNanos  = System.nanoTime() - startNanos;
    JoinCache    cache       = new JoinCache(mem, result, 
                                     LuceneUtils.nanosToMillis(totalNanos));
    // The JoinCache's initial reference is handed to the request's resources; once it is released,
    // the cached entry holds the map only softly.
    resources.track(cache);
    caches.put(key, cache);
    return result.apply(reader.getSegmentOffsets(),
                        primaryTerms, foreignTerms);
  }
  
  public JoinKeyMap init(MemoryTracker mem, FieldDef primary, FieldDef foreign,
                         DocTerms[ ] primaryTerms, DocTerms[ ] foreignTerms)
                         throws IOException {
    if (primary == foreign) {
      MergeQueue  queue    = new MergeQueue(primaryTerms.length);
      OrdinalEnum[] primaryBuilders = initialize(mem, queue, primaryTerms);
      int        size      = queue.merge();
      OrdinalMap[] primaryMap = getMap(primaryBuilders);
      return new JoinKeyMap(primary, primaryMap, primary, primaryMap, size);    
    } else {
      // Primary and foreign segments go into the same queue, so the terms of both fields are
      // merged in one pass before their ordinal maps are read.
      MergeQueue  queue    = new MergeQueue(primaryTerms.length+foreignTerms.length);
      OrdinalEnum[] primaryBuilders = initialize(mem, queue, primaryTerms);
      OrdinalEnum[] foreignBuilders = initialize(mem, queue, foreignTerms);
      int        size      = queue.merge();
      OrdinalMap[] primaryMap = getMap(primaryBuilders);
      OrdinalMap[] foreignMap = getMap(foreignBuilders);
      return new JoinKeyMap(primary, primaryMap, foreign, foreignMap, size);
    }
  }
  
  private static OrdinalMap[] getMap(OrdinalEnum[] segments) {
    OrdinalMap[] maps = new OrdinalMap[segments.length];
    for (int i = 0; i < segments.length; i++) {
      maps[i] = segments[i].ordMap();
    }
    return maps;
  }
  
  private OrdinalEnum[] initialize(Resources malloc, 
      MergeQueue  queue, DocTerms[ ] terms) throws IOException {
    // The array keeps one slot per segment, including segments whose init returns false and are
    // left out of the queue, so map indexes match segment indexes.
    OrdinalEnum[] builders = new OrdinalEnum[terms.length];
    for (int i = 0; i < builders.length; i++) {
      builders[i] = new OrdinalEnum(malloc, terms[i].cursor());
      if (builders[i].init()) {
        queue.fastAdd(builders[i]);
      }
    }
    return builders;
  }
  
  public void close() {
    caches.clear();
  }
}
