/*
 * Callback that a SharedResource's collect method hands resources to.
 */
package com.bradato.lucene.util.resources;

public interface SharedResourceCollector
{
  void collect(SharedResource resource);
}
