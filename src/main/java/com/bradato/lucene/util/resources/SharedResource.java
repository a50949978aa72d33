package com.bradato.lucene.util.resources;

import com.bradato.lucene.search.query.QueryExplain;

/**
 * The interface for shared resources.  A shared resource is expected to be reference-counted,
 * allowing concurrent use by multiple, simultaneous callers.
 */
public interface SharedResource
{
  /**
   * Returns the key for this resource.
   */
  Object getKey();

  /**
   * The size of this resource in bytes.
   */
  long getMemoryUsage();

  /**
   * Load time of the resource as a long value.
   */
  long getLoadTime();

  /**
   * Passes this resource, and any it holds, to the collector.
   */
  void collect(SharedResourceCollector collector);

  QueryExplain explain();

  /**
   * Increments the reference count of the resource if it's not free.
   *
   * @return true if this resource was successfully increfed.
   */
  boolean incref();

  /**
   * Releases one reference taken by a successful incref; call it only after incref returned true.
   */
  void decref();
}
