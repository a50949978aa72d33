/*
 * Combines child triggers with AND. compile replaces each child in place with its compiled form,
 * and after that match tests the children against the bit set, stopping at the first child that
 * fails. resolve and collect forward to every child, so each child contributes its offsets
 * whatever the match result. Serialization writes the child count followed by each child, and
 * readExternal reads them back in that same order.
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

public final class ConjunctionTrigger extends QueryTrigger
{
  private QueryTrigger[] triggers = EMPTY_ARRAY;

  public ConjunctionTrigger()
  {
  }

  public ConjunctionTrigger(List<QueryTrigger> triggers)
  {
    this(triggers.toArray(EMPTY_ARRAY));
  }

  public ConjunctionTrigger(QueryTrigger... triggers)
  {
    // The array is stored as given, so compile writes the compiled children into the caller's
    // array.
    this.triggers = triggers;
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
    // Expects at least one child; the loop stops once result turns false.
    boolean result = triggers[0].match(bits);
    for (int i = 1; result && i < triggers.length; i++)
    {
      result = triggers[i].match(bits);
    }
    return result;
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
    buffer.append("AND(");
    if (triggers.length > 0)
    {
      buffer.append(triggers[0]);
      for (int i = 1; i < triggers.length; i++)
      {
        buffer.append(", ").append(triggers[i]);
      }
    }
    buffer.append(')');
    return buffer.toString();
  }

  @Override
  public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
  {
    // The order must mirror writeExternal: count first, then the children.
    triggers = new QueryTrigger[in.readInt()];
    for (int i = 0; i < triggers.length; i++)
    {
      triggers[i] = (QueryTrigger) in.readObject();
    }
  }

  @Override
  public void writeExternal(ObjectOutput out) throws IOException
  {
    out.writeInt(triggers.length);
    for (int i = 0; i < triggers.length; i++)
    {
      out.writeObject(triggers[i]);
    }
  }
}
