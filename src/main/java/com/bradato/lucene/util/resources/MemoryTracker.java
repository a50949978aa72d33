/*
 * Counts one caller's current and peak bytes while forwarding every allocation and free to a
 * wrapped core Resources, which defaults to the do-nothing instance.
 */
package com.bradato.lucene.util.resources;

public class MemoryTracker extends Resources
{
  protected final Resources core;
  private long bytes = 0;
  private long maxBytes = 0;

  public MemoryTracker()
  {
    this(DummyResources.get());
  }

  public MemoryTracker(Resources core)
  {
    this.core = core;
  }

  public final Resources getResources()
  {
    return core;
  }

  @Override
  public final long getMemoryUsage()
  {
    return bytes;
  }

  public final long getMaxMemoryUsage()
  {
    return maxBytes;
  }

  /**
   * Zeroes only the local count and leaves the core's total alone, so a later release frees
   * nothing from the core for the bytes handed off here.
   */
  public final long cache()
  {
    long result = bytes;
    bytes = 0;
    return result;
  }

  @Override
  public final void freeBytes(long amount)
  {
    bytes -= amount;
    core.freeBytes(amount);
  }

  @Override
  public final void allocBytes(long amount)
  {
    core.allocBytes(amount);
    bytes += amount;
    maxBytes = Math.max(bytes, maxBytes);
  }

  @Override
  public void release()
  {
    freeBytes(bytes);
  }
}
