/*
 * Binds one LeafReader to a shared SegmentCacheCore and exposes reader-bound access to the
 * document map, bloom filter, facets, doc terms and stored documents. Construction increments the
 * core's reference count, and close decrements it after releasing any static caches that
 * initialize registered. initialize warms at most once: it loads the document map when the core
 * holds it statically, then primes facet and doc-terms caches for fields whose schema properties
 * ask for static caching. Document reads can go through the core's document cache, which extends a
 * cached document with any fields a new acceptor needs. valueOf finds the instance for a Lucene
 * leaf through its nearest ZoneReader ancestor.
 */
package com.bradato.lucene.cache;

import com.bradato.lucene.document.cache.BradatoFieldVisitor;
import com.bradato.lucene.document.cache.CacheDocument;
import com.bradato.lucene.document.cache.FieldAcceptor;
import com.bradato.lucene.document.cache.FieldVisitor;
import com.bradato.lucene.index.ZoneReader;
import com.bradato.lucene.schema.FieldDef;
import com.bradato.lucene.schema.FieldProperties;
import com.bradato.lucene.search.facet.Facet;
import com.bradato.lucene.util.BloomFilter;
import com.bradato.lucene.util.DocumentMap;
import com.bradato.lucene.util.ordinal.DocTerms;
import com.bradato.lucene.util.resources.Resources;
import com.bradato.sdk.BradatoIOException;
import com.bradato.sdk.error.SearchEngineError;
import com.bradato.util.BradatoLogger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.lucene.index.CompositeReaderContext;
import org.apache.lucene.index.DocValuesType;
import org.apache.lucene.index.FieldInfo;
import org.apache.lucene.index.IndexOptions;
import org.apache.lucene.index.LeafReader;
import org.apache.lucene.index.LeafReaderContext;

public final class SegmentCaches {

  private static final BradatoLogger log = BradatoLogger.getLogger(SegmentCaches.class);
  
  private final LeafReader reader;
  
  private final SegmentCacheCore core;
  
  /**
   * Stays null until the first cache primes successfully, and is guarded by this object's lock.
   */
  private List<IndexCache> staticCaches;
  
  /**
   * Seeded from the config. getAndSet in initialize lets warming run once, and close sets it to
   * false so a later initialize does nothing.
   */
  private final AtomicBoolean autowarm;
  
  protected SegmentCaches(LeafReader reader, SegmentCacheCore core) {
    this.staticCaches = null;
    this.reader = reader;
    this.core = core;
    this.autowarm = new AtomicBoolean(core.config.autowarm);
    this.core.incref();
  }
  
  public LeafReader reader() { return this.reader; }
  
  public String zone() { return this.core.config.zone(); }
  
  public boolean hidden() { return this.core.config.hidden; }
  
  private synchronized void addStaticCache(IndexCache cache) {
    if (cache != null) {
      try {
        // Loads the cache for this reader before registering it. On failure a warning is logged
        // and the cache is not registered, so close never decrefs it.
        cache.get(cache, this.reader);
        if (this.staticCaches == null) this.staticCaches = new ArrayList<IndexCache>();
        this.staticCaches.add(cache);
      } catch (BradatoIOException e) {
        log.warn(e.getErrorCode(), e, "Failed to initialize cache %s: %s", cache.getName(), e.getMessage());
      }
    }
  }
  
  public synchronized void initialize() {
    if (this.autowarm.getAndSet(false)) {
      if (this.core.docMapStatic) {
        try {
          getDocumentMap();
        } catch (IOException e) {
          log.warn(SearchEngineError.FIELD_CACHE_ERROR, e, "Failed to initialize DocumentMap cache: %s", e.getMessage());
        }
      }
      for(FieldInfo info : reader.getFieldInfos()) {
        // Fields that are neither indexed nor carry doc values are skipped, as are fields the
        // schema does not resolve.
        boolean indexed = (info.getIndexOptions() != IndexOptions.NONE);
        if (indexed || info.getDocValuesType() != DocValuesType.NONE) {
          FieldDef field = this.core.config.schema.getField(info);
          if (field != null) {
            FieldProperties properties = field.getProperties();
            if (indexed) {
              // Facet caches are warmed only for indexed fields whose Lucene name equals the
              // FieldDef's facet field, and whose properties mark facet caching both on and
              // static.
              if (isFacet(field, info.name) && properties.facetCached() && properties.facetCacheStatic()) {
                addStaticCache(this.core.getFacetCache(field));
              }
            }
            // Doc-terms caches may be warmed for doc-values-only fields too, when the Lucene name
            // equals the join field and join caching is static.
            if (isDocTerms(field, info.name) && properties.joinCacheStatic()) {
              addStaticCache(this.core.getDocTermsCache(field));
            }
          }
        }
      }
    }
  }
  
  private boolean isDocTerms(FieldDef field, String fieldName) {
    String joinField = field.getJoinField();
    return (joinField != null && joinField.equals(fieldName));
  }
  
  private boolean isFacet(FieldDef field, String fieldName) {
    String facetField = field.getFacetField();
    return (facetField != null && facetField.equals(fieldName));
  }
  
  public DocumentMap getDocumentMap() throws BradatoIOException { return this.core.getDocumentMap(this.reader); }
  
  public BloomFilter getBloomFilter() throws IOException { return this.core.getBloomFilter(this.reader); }
  
  public Facet getFacet(Resources resources, FieldDef field) throws BradatoIOException {
    FacetCache cache = this.core.getFacetCache(field);
    // Returns null for fields without a facet field, because the core creates no cache for them.
    return (cache != null) ? cache.get(resources, this.reader) : null;
  }
  
  public DocTerms getDocTerms(Resources malloc, FieldDef field) throws IOException {
    return this.core.getDocTermsCache(field).get(malloc, this.reader);
  }
  
  public CacheDocument doc(int id, FieldAcceptor acceptor, boolean cache) throws BradatoIOException {
    // With cache true the read goes through the shared document cache and updates its statistics.
    // Otherwise stored fields are read directly each time.
    return cache ? get(id, acceptor) : doc(id, acceptor);
  }
  
  public CacheDocument doc(int id, FieldAcceptor acceptor) throws BradatoIOException {
    return doc(id, new FieldVisitor(this.core.config.schema, acceptor));
  }
  
  private CacheDocument doc(int docId, BradatoFieldVisitor visitor) throws BradatoIOException {
    try {
      // The reader feeds the segment's stored fields to the visitor, which assembles the
      // CacheDocument.
      this.reader.document(docId, visitor);
      return visitor.doc();
    } catch (IOException e) {
      throw new BradatoIOException(SearchEngineError.RETRIEVE_ERROR, e, "Failed to retrieve document %d from segment %s: %s", docId, this.reader, e);
    }
  }
  
  private CacheDocument cache(int docId, BradatoFieldVisitor visitor) throws BradatoIOException {
    CacheDocument doc = doc(docId, visitor);
    // An insert is counted on every store. Putting the same docId again replaces the earlier,
    // narrower entry.
    this.core.docCacheStats.inserts.incrementAndGet();
    this.core.documents.put(docId, doc);
    return doc;
  }
  
  public CacheDocument get(int docId, FieldAcceptor acceptor) throws BradatoIOException {
    // Every call counts as a lookup, but a hit is counted only when the cached document already
    // covers the acceptor.
    this.core.docCacheStats.lookups.incrementAndGet();
    CacheDocument cacheHit = this.core.documents.get(docId);
    if (cacheHit != null) {
      // A null visitor means the cached document holds everything the acceptor wants. Otherwise
      // the returned visitor rereads the document and the result replaces the cached entry.
      BradatoFieldVisitor visitor = cacheHit.extend(this.core.config.schema, acceptor);
      if (visitor == null) {
        this.core.docCacheStats.hits.incrementAndGet();
        return cacheHit;
      } else {
        return cache(docId, visitor);
      }
    }
    return cache(docId, new FieldVisitor(this.core.config.schema, acceptor));
  }
  
  public synchronized void close() {
    try {
      this.autowarm.set(false);
      if (this.staticCaches != null) {
        // Only caches that primed successfully were registered, so each one gets exactly one
        // decref here.
        for(IndexCache cache : this.staticCaches) cache.decref();
        this.staticCaches = null;
      }
    } finally {
      // The core reference is released even if releasing a static cache throws.
      this.core.decref();
    }
  }
  
  public static SegmentCaches valueOf(LeafReaderContext context) throws IOException {
    // walk up to the enclosing zone reader, which owns the segment caches
    CompositeReaderContext parent = context.parent;
    // Walks up through the ancestors. A ZoneReader whose caches are null is passed over and the
    // search goes on upward. null is returned when no ancestor supplies caches, for example for a
    // leaf with no parent.
    while(parent != null) {
      if (parent.reader() instanceof ZoneReader) {
        ZoneReader zone = (ZoneReader)parent.reader();
        CacheCore core = zone.caches();
        if (core != null) return core.get(context.reader());
      }
      parent = parent.parent;
    }
    return null;
  }
  
}
