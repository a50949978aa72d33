/*
 * A single shared Resources whose allocation and free calls do nothing and whose usage always
 * reads zero, so callers can skip accounting entirely.
 */
package com.bradato.lucene.util.resources;

public final class DummyResources extends Resources
{
  private static final DummyResources INSTANCE = new DummyResources();

  private DummyResources()
  {
  }

  @Override
  public long getMemoryUsage()
  {
    return 0;
  }

  @Override
  public void freeBytes(long amount)
  {
    ;
  }

  @Override
  public void allocBytes(long amount)
  {
    ;
  }

  public static Resources get()
  {
    return INSTANCE;
  }
}
