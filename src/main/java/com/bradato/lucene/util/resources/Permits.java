/*
 * Caps concurrent work with a semaphore sized by the limit; a limit of zero or less creates no
 * semaphore, so every acquire returns 0 and available reports Integer.MAX_VALUE.
 */
package com.bradato.lucene.util.resources;

import java.util.concurrent.Semaphore;

public final class Permits
{
  private final Semaphore permits;

  protected final int maxPermits;

  public Permits(int maxPermits)
  {
    this.maxPermits = maxPermits;
    permits = maxPermits > 0 ? new Semaphore(maxPermits) : null;
  }

  public int maxPermits()
  {
    return maxPermits;
  }

  public int acquire(int count) throws InterruptedException
  {
    if (permits == null || count == 0)
    {
      return 0;
    }
    else if (count > maxPermits)
    {
      // Requests above the limit are clamped so they can still be met: a limit of 4 and a request
      // of 10 blocks for 4 and returns 4.
      permits.acquire(maxPermits);
      return maxPermits;
    }
    else
    {
      permits.acquire(count);
      return count;
    }
  }

  public int available()
  {
    return permits == null ? Integer.MAX_VALUE : permits.availablePermits();
  }

  public void release(int count)
  {
    if (count > 0)
      permits.release(count);
  }
}
