/*
 * Keeps a running byte total in an atomic long, so allocBytes and freeBytes calls from several
 * threads add up without locking; getMemoryUsage reads it.
 */
package com.bradato.lucene.util.resources;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Thread-safe counter of allocated bytes.
 */
public final class CoreResources extends Resources
{
  private final AtomicLong bytes = new AtomicLong(0);

  @Override
  public long getMemoryUsage()
  {
    return bytes.get();
  }

  @Override
  public void freeBytes(long amount)
  {
    bytes.addAndGet(-amount);
  }

  @Override
  public void allocBytes(long amount)
  {
    bytes.addAndGet(amount);
  }
}
