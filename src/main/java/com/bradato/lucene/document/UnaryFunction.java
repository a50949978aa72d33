package com.bradato.lucene.document;

import com.bradato.lucene.document.buffer.FieldBuffer;
import com.bradato.lucene.document.buffer.FieldBuffers;
import com.bradato.lucene.schema.DataType;
import com.bradato.sdk.util.TimeResolution;

import java.io.IOException;

/**
 * A function that can be applied to a field at index time or a
 * value at search time.
 */
public abstract class UnaryFunction extends FieldCollector implements DataType.Aware
{
  /**
   * Until setOutput is called, output is discarded.
   */
  protected FieldCollector sink = NullFieldCollector.getInstance();
  protected int sinkId = 0;

  @Override
  public TimeResolution getDateResolution()
  {
    return TimeResolution.MILLISECONDS;
  }

  @Override
  public int getScale()
  {
    return getType().scale();
  }

  public void setOutput(FieldCollector builder, int sinkId)
  {
    this.sink = builder;
    this.sinkId = sinkId;
  }

  /**
   * Create a field argument that represents the application of
   * this function to its argument.
   * @param arg the argument to apply this function to.
   */
  public final FieldArgument apply(FieldArgument arg)
  {
    return new UnaryArgument(this, arg);
  }

  /**
   * Apply this function to a field buffer.
   * @param input the input field to apply this function to.
   * @return the function output
   * @throws IOException
   */
  public final FieldBuffer apply(FieldBuffer input) throws IOException
  {
    // The current output is saved and restored in finally, so a function already wired into an
    // argument tree can also be used for one-off evaluation, even if flushing throws.
    FieldCollector prevSink = sink;
    int prevSinkId = sinkId;

    try
    {
      FieldBuffer dest = FieldBuffers.getBuffer(getType(), getDateResolution(), getScale());
      sink = dest;
      sinkId = 0;

      input.flush(this, 0);

      return dest;
    }
    finally
    {
      sink = prevSink;
      sinkId = prevSinkId;
    }
  }
}
