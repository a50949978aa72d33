/*
 * Base of the trigger tree. compile turns a tree into a form that matches against a bit set, the
 * way LeafRefTrigger reads one bit per leaf id, and collect and resolve do nothing unless a
 * subclass overrides them. Being Externalizable, every subclass needs a public no-argument
 * constructor.
 */
package com.bradato.lucene.search.trigger;

import com.bradato.lucene.index.memory.MemoryIndexReader;
import com.bradato.lucene.search.spans.OffsetCollector;
import com.bradato.platform.trigger.TriggerDictionaryBuilder;

import java.io.Externalizable;
import java.io.IOException;

import org.apache.lucene.util.FixedBitSet;

public abstract class QueryTrigger implements Externalizable
{
  public static final QueryTrigger[] EMPTY_ARRAY = new QueryTrigger[0];

  public abstract QueryTrigger compile(TriggerDictionaryBuilder terms);

  public abstract boolean match(FixedBitSet bits) throws IOException;

  public void collect(MemoryIndexReader index, OffsetCollector collector) throws IOException
  {

  }

  public void resolve(LeafTrigger[] index)
  {

  }
}
