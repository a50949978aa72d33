package com.bradato.lucene.document.cache;

import java.lang.ref.WeakReference;

/**
 * The lightweight cache entity.
 *
 * The cache is a weak reference cache, a cache entity may be garbage collected once the document is no longer strongly referenced, or cleared explicitly.
 */
public final class DocumentReference extends WeakReference<CacheDocument>
{
  /**
   * A weak reference, so a cached document can be collected once nothing else holds it strongly.
   */
  public DocumentReference(CacheDocument value)
  {
    super(value);
  }
}
