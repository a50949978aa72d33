/*
 * Holds the caches of one segment, which are shared by every SegmentCaches view created over it.
 * The DocumentMap and BloomFilter over the ".id" field are built lazily, and so are the FacetCache
 * and DocTermsCache objects for each FieldDef. The document cache is sized to maxDoc by the
 * config. Each lazy getter locks its own container, so concurrent callers build an entry once and
 * then share it. A reference count starting at one controls release: the decref that brings it to
 * zero runs close, which drops the document map, releases every field cache, clears the documents
 * and returns the document cache to its statistics.
 */
package com.bradato.lucene.cache;

import com.bradato.lucene.document.cache.CacheDocument;
import com.bradato.lucene.schema.FieldDef;
import com.bradato.lucene.util.BloomFilter;
import com.bradato.lucene.util.DocumentMap;
import com.bradato.platform.util.cache.Cache;
import com.bradato.platform.util.ref.Pointer;
import com.bradato.platform.util.ref.SoftPointer;
import com.bradato.platform.util.ref.StaticPointer;
import com.bradato.sdk.BradatoIOException;
import com.bradato.sdk.error.SearchEngineError;
import com.bradato.util.BradatoLogger;

import java.io.IOException;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.lucene.index.Fields;
import org.apache.lucene.index.LeafReader;

public final class SegmentCacheCore {
  
  /**
   * Counts cores constructed and not yet closed across the JVM. resetInstanceCount can set it to
   * zero independently of any live cores.
   */
  private static final AtomicLong INSTANCES = new AtomicLong(0);
  
  private static final BradatoLogger log = BradatoLogger.getLogger(SegmentCacheCore.class);
  
  protected final SegmentCacheConfig config;
  
  /**
   * IdentityHashMap keys on the FieldDef object itself, so two distinct but equal FieldDef
   * instances get separate caches.
   */
  protected final Map<FieldDef, FacetCache> facets;
  
  protected final Map<FieldDef, DocTermsCache> terms;
  
  protected final CacheStatistics docCacheStats;
  
  protected final Pointer<DocumentMap> docMap;
  
  protected final Pointer<BloomFilter> bloomFilter;
  
  /**
   * True only when autowarm is on, the search config marks the RTF cache static and the schema
   * contains real-time fields. In that case the document map is held by a StaticPointer, otherwise
   * by a SoftPointer like the bloom filter.
   */
  protected final boolean docMapStatic;
  
  protected final Cache<Integer, CacheDocument> documents;
  
  /**
   * Starts at one for the creating owner. close runs only after that owner and every SegmentCaches
   * that incremented the count have each called decref.
   */
  private final AtomicLong refcount = new AtomicLong(1);
  
  protected SegmentCacheCore(SegmentCacheConfig config, Fields fields, int maxDoc) {
    this.config = config;
    this.facets = new IdentityHashMap<FieldDef, FacetCache>();
    this.terms = new IdentityHashMap<FieldDef, DocTermsCache>();
    this.docMapStatic = config.autowarm && config.config.isRtfCacheStatic() && config.schema.containsRealTimeFields();
    this.docMap = docMapStatic ? new StaticPointer<DocumentMap>() : new SoftPointer<DocumentMap>();
    this.bloomFilter = new SoftPointer<BloomFilter>();
    this.documents = config.newDocumentCache(maxDoc);
    this.docCacheStats = config.getDocumentCacheStatistics();
    INSTANCES.incrementAndGet();
  }

  public BloomFilter getBloomFilter(LeafReader reader) throws BradatoIOException {
    BloomFilter value = null;
    // Locking the pointer makes the check-and-build step atomic, so concurrent readers load one
    // filter. A null from get means the filter was never built or has since been dropped.
    synchronized(this.bloomFilter) {
      value = this.bloomFilter.get();
      if (value == null) {
        try {
          value = new BloomFilter(reader, ".id");
          this.bloomFilter.set(value);
        } catch (IOException e) {
          // IO and runtime failures are both wrapped as FIELD_CACHE_ERROR. Nothing is stored, so
          // the next call tries to build again.
          throw new BradatoIOException(SearchEngineError.FIELD_CACHE_ERROR, e, "Failed to load BloomFilter cache: %s", e);
        } catch (RuntimeException e) {
          throw new BradatoIOException(SearchEngineError.FIELD_CACHE_ERROR, e, "Failed to load BloomFilter cache: %s", e);
        }
      }
    }
    return value;
  }
  
  public DocumentMap getDocumentMap(LeafReader reader) throws BradatoIOException {
    DocumentMap value = null;
    // Same check-and-build pattern as the bloom filter. close also takes this lock to clear the
    // pointer.
    synchronized(this.docMap) {
      value = this.docMap.get();
      if (value == null) {
        try {
          value = new DocumentMap(reader, ".id");
          this.docMap.set(value);
        } catch (IOException e) {
          throw new BradatoIOException(SearchEngineError.FIELD_CACHE_ERROR, e, "Failed to load DocumentMap cache: %s", e);
        } catch (RuntimeException e) {
          throw new BradatoIOException(SearchEngineError.FIELD_CACHE_ERROR, e, "Failed to load DocumentMap cache: %s", e);
        }
      }
    }
    return value;
  }
  
  public FacetCache getFacetCache(FieldDef field) {
    synchronized(this.facets) {
      FacetCache cache = this.facets.get(field);
      if (cache == null) {
        // A FacetCache is created only for fields that declare a facet field. For any other field
        // null is returned and nothing is stored, so callers must handle null.
        if (field.getFacetField() != null) {
          cache = new FacetCache(config.resources, field, false);
          this.facets.put(field, cache);
        }
      }
      return cache;
    }
  }
  
  public DocTermsCache getDocTermsCache(FieldDef field) {
    synchronized(this.terms) {
      DocTermsCache cache = this.terms.get(field);
      if (cache == null) {
        // Unlike facets, a DocTermsCache is created for any field it is asked for.
        cache = new DocTermsCache(this.config.resources, field, false);
        this.terms.put(field, cache);
      }
      return cache;
    }
  }
  
  public void incref() { this.refcount.incrementAndGet(); }
  
  /**
   * Only the decrement that reaches exactly zero triggers close, on the calling thread.
   */
  public void decref() { if (this.refcount.decrementAndGet() == 0) close(); }
  
  private synchronized void close() {
    try {
      synchronized(this.docMap) {
        this.docMap.set(null);
      }
      synchronized(this.facets) {
        // Each field cache is released before the map is cleared, so later getters build fresh
        // caches.
        for(FacetCache cache : this.facets.values()) cache.release();
        this.facets.clear();
      }
      synchronized(this.terms) {
        for(DocTermsCache cache : this.terms.values()) cache.release();
        this.terms.clear();
      }
      this.documents.clear();
      // The statistics are released only after the documents are cleared.
      this.docCacheStats.release(this.documents);
    } finally {
      // The instance count drops even if releasing a cache throws.
      INSTANCES.decrementAndGet();
    }
  }
  
  public static final long getInstanceCount() { return INSTANCES.get(); }
  
  public static final void resetInstanceCount() { INSTANCES.set(0); }
  
}
