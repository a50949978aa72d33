/*
 * Negates a single child trigger: resolve and compile are forwarded, and match inverts the
 * compiled child's result. collect is not overridden, so it keeps the base no-op and a negated
 * child contributes no offsets.
 */
package com.bradato.lucene.search.trigger;

import com.bradato.platform.trigger.TriggerDictionaryBuilder;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import org.apache.lucene.util.FixedBitSet;

public final class ExcludeTrigger extends QueryTrigger
{
  private QueryTrigger trigger;

  public ExcludeTrigger()
  {
  }

  public ExcludeTrigger(QueryTrigger trigger)
  {
    this.trigger = trigger;
  }

  @Override
  public void resolve(LeafTrigger[] index)
  {
    trigger.resolve(index);
  }

  @Override
  public QueryTrigger compile(TriggerDictionaryBuilder terms)
  {
    // The compiled child replaces the original, so match always tests the compiled form.
    trigger = trigger.compile(terms);
    return this;
  }

  @Override
  public boolean match(FixedBitSet bits) throws IOException
  {
    return !trigger.match(bits);
  }

  @Override
  public String toString()
  {
    StringBuilder buffer = new StringBuilder();
    buffer.append("NOT(").append(trigger).append(')');
    return buffer.toString();
  }

  @Override
  public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
  {
    trigger = (QueryTrigger) in.readObject();
  }

  @Override
  public void writeExternal(ObjectOutput out) throws IOException
  {
    out.writeObject(trigger);
  }
}
