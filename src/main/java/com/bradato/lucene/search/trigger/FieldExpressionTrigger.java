/*
 * A leaf trigger that matches when its field expression, evaluated in the document context of the
 * in-memory index, has a true logical value. Equality and hashing rely only on the expression, so
 * two triggers with equal expressions count as one in hash-based collections. Only the expression
 * is serialized.
 */
package com.bradato.lucene.search.trigger;

import com.bradato.lucene.index.memory.MemoryIndexReader;
import com.bradato.sdk.search.fields.FieldExpression;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public final class FieldExpressionTrigger extends LeafTrigger
{
  private FieldExpression field;

  public FieldExpressionTrigger()
  {
  }

  public FieldExpressionTrigger(FieldExpression field)
  {
    this.field = field;
  }

  @Override
  public boolean match(MemoryIndexReader index) throws IOException
  {
    // Evaluates the stored expression against the index's current document context.
    return index.getDocumentContext().eval(field).logicalValue();
  }

  @Override
  public int hashCode()
  {
    return field.hashCode();
  }

  @Override
  public boolean equals(Object obj)
  {
    if (obj instanceof FieldExpressionTrigger)
    {
      FieldExpressionTrigger o = (FieldExpressionTrigger) obj;
      return field.equals(o.field);
    }
    return false;
  }

  @Override
  public String toString()
  {
    return field.toString();
  }

  @Override
  public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
  {
    field = (FieldExpression) in.readObject();
  }

  @Override
  public void writeExternal(ObjectOutput out) throws IOException
  {
    out.writeObject(field);
  }
}
