/*
 * Bucket sink that ignores every term and count and produces no buckets, shared as a single
 * instance from getInstance.
 */
package com.bradato.lucene.search.facet;

import org.apache.lucene.util.BytesRef;

final class NullBucketSink extends BucketSink {
  private static final NullBucketSink INSTANCE = new NullBucketSink();

  private NullBucketSink() { }
  
  @Override
  public void add(int segmentId, BytesRef term, long count) { }

  @Override
  public void add(int segmentId, int term, long count) { }

  @Override
  public void getBuckets(FacetBuilder response) { }

  public static NullBucketSink getInstance() {
    return INSTANCE;
  }
}
