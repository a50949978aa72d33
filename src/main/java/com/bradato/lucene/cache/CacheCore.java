/*
 * Maps each Lucene leaf reader to its SegmentCaches, keyed by the reader's combined
 * core-and-deletes key. One SegmentCacheCore is shared per segment core among SegmentReaders that
 * differ only in deletions. Close listeners registered when an entry is created remove it again:
 * closing a reader closes its SegmentCaches, and closing a core decrefs the shared core. Every
 * method synchronizes on this instance, and getCore re-enters that lock from get.
 */
package com.bradato.lucene.cache;

import java.io.IOException;
import java.util.IdentityHashMap;
import java.util.Map;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.LeafReader;
import org.apache.lucene.index.SegmentReader;

/**
 * Cache used for per-segment caching. Caches are created per-reader, as they are affected by
 * deletions, and bound to the reader's life cycle. The underlying core cache (the immutable parts)
 * are shared between instances.
 */
public final class CacheCore
        implements LeafReader.CoreClosedListener, IndexReader.ReaderClosedListener {

  private final SegmentCacheConfig config;

  /**
   * Identity maps compare keys by reference, not equals.
   */
  private final Map<Object, SegmentCaches> caches = new IdentityHashMap<Object, SegmentCaches>();
  private final Map<Object, SegmentCacheCore> cores =
          new IdentityHashMap<Object, SegmentCacheCore>();

  public CacheCore(SegmentCacheConfig config) {
    this.config = config;
  }

  public synchronized SegmentCaches get(LeafReader reader) throws IOException {
    final Object key = reader.getCombinedCoreAndDeletesKey();
    SegmentCaches c = caches.get(key);
    if (c == null) {
      // SegmentReaders share a core per core cache key; any other reader gets a private core.
      if (reader instanceof SegmentReader) {
        final SegmentCaches newCaches = new SegmentCaches(reader, getCore((SegmentReader) reader));
        caches.put(key, newCaches);
        // The listener is registered only when the entry is first created, so each key is
        // registered once.
        reader.addReaderClosedListener(this);
        return newCaches;
      } else {
        final SegmentCacheCore core = new SegmentCacheCore(config, reader.fields(), reader.maxDoc());

        try {
          final SegmentCaches newCaches = new SegmentCaches(reader, core);
          caches.put(key, newCaches);
          reader.addReaderClosedListener(this);
          return newCaches;
        } finally {
          // Drops the reference taken at creation whether or not building the SegmentCaches
          // succeeded.
          core.decref();
        }
      }
    } else {
      return c;
    }
  }

  private synchronized SegmentCacheCore getCore(SegmentReader reader) throws IOException {
    final SegmentCacheCore core = cores.get(reader.getCoreCacheKey());
    if (core == null) {
      final SegmentCacheCore newCore =
              new SegmentCacheCore(config, reader.fields(), reader.maxDoc());
      // The creation reference belongs to the cores map and is released in onClose(Object).
      cores.put(reader.getCoreCacheKey(), newCore);
      reader.addCoreClosedListener(this);
      return newCore;
    } else {
      return core;
    }
  }

  @Override
  public synchronized void onClose(IndexReader reader) {
    // A null result means the key was never cached or was already removed.
    final SegmentCaches c = caches.remove(reader.getCombinedCoreAndDeletesKey());

    if (c != null) {
      c.close();
    }
  }

  @Override
  public synchronized void onClose(Object cacheKey) {
    final SegmentCacheCore core = cores.remove(cacheKey);

    if (core != null) {
      core.decref();
    }
  }
}
