package com.bradato.lucene.search.trigger;

import com.bradato.lucene.index.memory.MemoryIndexReader;
import com.bradato.platform.trigger.TriggerDictionaryBuilder;

import java.io.IOException;

import org.apache.lucene.util.FixedBitSet;

/**
 * Base for triggers that test the in-memory index directly. compile hands the leaf to the
 * dictionary builder and returns whatever replaces it there, and matching against a bit set throws
 * until that has happened.
 */
public abstract class LeafTrigger extends QueryTrigger
{
  public String getFieldName()
  {
    return null;
  }

  @Override
  public final QueryTrigger compile(TriggerDictionaryBuilder terms)
  {
    return terms.resolve(this);
  }

  public abstract boolean match(MemoryIndexReader index) throws IOException;

  @Override
  public final boolean match(FixedBitSet bits) throws IOException
  {
    throw new UnsupportedOperationException("Trigger Not Compiled");
  }
}
