/*
 * Breaks ties between two longs in the direction of the last sort key; equal values never compare
 * as zero.
 */
package com.bradato.lucene.search.stream;

import com.bradato.sdk.search.Sort;

public final class TieBreaker
{
  private final int lt;
  private final int gt;

  public TieBreaker(Sort[] sort)
  {
    if (sort[sort.length - 1].isDescending())
    {
      lt = 1;
      gt = -1;
    } else
    {
      lt = -1;
      gt = 1;
    }
  }

  public int compare(long x, long y)
  {
    return x > y ? gt : lt;
  }
}
