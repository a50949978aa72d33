/*
 * Combines child triggers with OR and a minimum count of matching children. compile replaces each
 * child in place, resolve and collect forward to all children, and match counts matching children
 * until the minimum is reached. Serialization writes the minimum, the child count and then the
 * children.
 */
package com.bradato.lucene.search.trigger;

import com.bradato.lucene.index.memory.MemoryIndexReader;
import com.bradato.lucene.search.spans.OffsetCollector;
import com.bradato.platform.trigger.TriggerDictionaryBuilder;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.List;

import org.apache.lucene.util.FixedBitSet;

public final class DisjunctionTrigger extends QueryTrigger
{
  private QueryTrigger[] triggers = EMPTY_ARRAY;
  private int minimum = 1;

  public DisjunctionTrigger()
  {
  }

  public DisjunctionTrigger(List<QueryTrigger> triggers, int min)
  {
    this(triggers.toArray(EMPTY_ARRAY), min);
  }

  public DisjunctionTrigger(QueryTrigger[] triggers)
  {
    this(triggers, 1);
  }

  public DisjunctionTrigger(QueryTrigger[] triggers, int min)
  {
    this.triggers = triggers;
    // Clamped so the minimum is never below 1: a min of 0 or less becomes 1.
    this.minimum = Math.max(1, min);
  }

  public int getMinimum()
  {
    return minimum;
  }

  @Override
  public void resolve(LeafTrigger[] index)
  {
    for (QueryTrigger t : triggers)
    {
      t.resolve(index);
    }
  }

  @Override
  public QueryTrigger compile(TriggerDictionaryBuilder terms)
  {
    for (int i = 0; i < triggers.length; i++)
    {
      triggers[i] = triggers[i].compile(terms);
    }
    return this;
  }

  public void addAll(List<QueryTrigger> output)
  {
    for (QueryTrigger t : triggers)
    {
      output.add(t);
    }
  }

  @Override
  public boolean match(FixedBitSet bits) throws IOException
  {
    int count = 0;
    // Stops as soon as the minimum is reached. With minimum 2 and children matching true, false,
    // true, true, the count reaches 2 at the third child and the fourth is never tested. With no
    // children the count stays 0 and the result is false.
    for (int i = 0; count < minimum && i < triggers.length; i++)
    {
      if (triggers[i].match(bits)) count++;
    }
    return count == minimum;
  }

  @Override
  public void collect(MemoryIndexReader index, OffsetCollector collector) throws IOException
  {
    for (QueryTrigger q : triggers)
    {
      q.collect(index, collector);
    }
  }

  @Override
  public String toString()
  {
    StringBuilder buffer = new StringBuilder();
    buffer.append("OR(");
    if (triggers.length > 0)
    {
      buffer.append(triggers[0]);
      for (int i = 1; i < triggers.length; i++)
      {
        buffer.append(", ").append(triggers[i]);
      }
      // The minimum is shown only when it differs from the default 1 and there is at least one
      // child.
      if (minimum > 1) buffer.append(", minimum=").append(minimum);
    }
    buffer.append(')');
    return buffer.toString();
  }

  @Override
  public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
  {
    // Read in the same order that writeExternal writes it.
    minimum = in.readInt();
    triggers = new QueryTrigger[in.readInt()];
    for (int i = 0; i < triggers.length; i++)
    {
      triggers[i] = (QueryTrigger) in.readObject();
    }
  }

  @Override
  public void writeExternal(ObjectOutput out) throws IOException
  {
    out.writeInt(minimum);
    out.writeInt(triggers.length);
    for (int i = 0; i < triggers.length; i++)
    {
      out.writeObject(triggers[i]);
    }
  }
}
