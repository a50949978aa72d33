package com.bradato.lucene.search.trigger;

import com.bradato.lucene.index.memory.MemoryIndexReader;
import com.bradato.lucene.search.spans.OffsetCollector;
import com.bradato.platform.trigger.TriggerDictionaryBuilder;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import org.apache.lucene.util.FixedBitSet;

public final class LeafRefTrigger extends QueryTrigger
{
  private transient LeafTrigger trigger = null;
  private int leafId = -1;

  public LeafRefTrigger()
  {
  }

  public LeafRefTrigger(LeafTrigger trigger, int id)
  {
    this.trigger = trigger;
    this.leafId = id;
  }

  @Override
  public void resolve(LeafTrigger[] index)
  {
    // An id outside the table leaves no leaf attached.
    if (leafId < 0 || leafId >= index.length)
    {
      trigger = null;
    } else
    {
      trigger = index[leafId];
    }
  }

  @Override
  public QueryTrigger compile(TriggerDictionaryBuilder terms)
  {
    // Already compiled, so it returns itself.
    return this;
  }

  @Override
  public boolean match(FixedBitSet bits) throws IOException
  {
    return bits.get(leafId);
  }

  @Override
  public void collect(MemoryIndexReader index, OffsetCollector collector) throws IOException
  {
    trigger.collect(index, collector);
  }

  @Override
  public String toString()
  {
    return trigger.toString();
  }

  @Override
  public void readExternal(ObjectInput in) throws IOException
  {
    leafId = in.readInt();
  }

  @Override
  public void writeExternal(ObjectOutput out) throws IOException
  {
    out.writeInt(leafId);
  }
}
