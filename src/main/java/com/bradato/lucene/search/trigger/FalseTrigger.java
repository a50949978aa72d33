/*
 * A stateless trigger that never matches, shared as one instance. It writes and reads no data, and
 * readResolve turns any deserialized copy back into INSTANCE, so identity comparisons against
 * getInstance() keep working.
 */
package com.bradato.lucene.search.trigger;

import com.bradato.platform.trigger.TriggerDictionaryBuilder;

import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.ObjectStreamException;

import org.apache.lucene.util.FixedBitSet;

public final class FalseTrigger extends QueryTrigger
{
  private static final FalseTrigger INSTANCE = new FalseTrigger();

  @Override
  public QueryTrigger compile(TriggerDictionaryBuilder terms)
  {
    // Already compiled, so compiling returns the same instance.
    return this;
  }

  @Override
  public boolean match(FixedBitSet bits)
  {
    return false;
  }

  @Override
  public String toString()
  {
    return "FALSE()";
  }

  public static FalseTrigger getInstance()
  {
    return INSTANCE;
  }

  @Override
  public void readExternal(ObjectInput in)
  {
  }

  @Override
  public void writeExternal(ObjectOutput out)
  {
  }

  private Object readResolve() throws ObjectStreamException
  {
    return INSTANCE;
  }
}
