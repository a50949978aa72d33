/*
 * Evaluates a switch for each flush. The input, every case condition, every case output and the
 * default output each have a FieldBuffer. At flush, each buffered input value is compared with the
 * condition buffers in order. The first equal case has its output buffer written to the sink, and
 * the default buffer is written if no case is equal. An input with no values writes the default
 * once. Afterwards every buffer is cleared. Saving, merging and resetting state walk each member
 * argument and its buffer in one fixed order.
 */
package com.bradato.lucene.document.logical;

import com.bradato.lucene.document.FieldArgument;
import com.bradato.lucene.document.buffer.FieldBuffer;
import com.bradato.lucene.document.buffer.FieldBuffers;
import com.bradato.lucene.schema.DataType;
import com.bradato.lucene.schema.FieldType;
import com.bradato.lucene.util.Flushable;
import com.bradato.lucene.util.Flushables;
import com.bradato.sdk.util.TimeResolution;

import java.io.IOException;

import org.apache.lucene.store.DataInput;
import org.apache.lucene.store.DataOutput;

/**
 * An aggregate of case statements aggregated at flush.
 * See {@link SwitchFactory}.
 */
public final class SwitchArgument extends FieldArgument implements Flushable {
  
  /**
   * The declared result type, which createArgument in SwitchFactory derives from the default and
   * the case outputs.
   */
  private final DataType type;
  private final FieldArgument input;
  /**
   * Each argument below is paired with a buffer created from it, and flush reads these buffers.
   */
  private final FieldBuffer inputBuffer;
  private final FieldArgument[] conditions;
  private final FieldBuffer[] conditionBuffers;
  private final FieldArgument[] outputs;
  private final FieldBuffer[] outputBuffers;
  private final FieldArgument defaultOutput;
  private final FieldBuffer defaultOutputBuffer;

  /**
   * Case statements:
   * <pre>
   * select input
   *   case conditions[0]
   *     then outputs[0]
   *   case conditions[1]
   *     then outputs[1]
   *   ...
   *   else defaultOutput
   * end
   * </pre>
   * @param input value to select on
   * @param conditions case conditions to compare against input
   * @param outputs what to output (not actually done until {@link #flush()})
   * @param defaultOutput else clause
   */
  public SwitchArgument(
      DataType type, 
      FieldArgument input,
      FieldArgument[] conditions, FieldArgument[] outputs,
      FieldArgument defaultOutput) {
    
    super();

    this.type = type;
    this.input = input;
    this.inputBuffer = FieldBuffers.buffer(input);
    this.conditions = conditions;
    this.conditionBuffers = FieldBuffers.buffer(conditions);
    this.outputs = outputs;
    this.outputBuffers = FieldBuffers.buffer(outputs);
    this.defaultOutput = defaultOutput;
    this.defaultOutputBuffer = FieldBuffers.buffer(defaultOutput);
  }
  
  @Override
  public FieldType getType() {
    return type.type;
  }
  
  @Override
  public int getScale() {
    return type.scale;
  }
  
  @Override
  public TimeResolution getDateResolution() {
    return type.dateResolution;
  }

  @Override
  public final boolean isScalar() {
    // The switch is scalar only when every member is scalar. The loop indexes conditions by
    // outputs.length, so both arrays must have the same length.
    boolean scalar = input.isScalar() && defaultOutput.isScalar();
    
    for (int i=0; i<outputs.length; i++) {
      scalar = scalar && conditions[i].isScalar() && outputs[i].isScalar();
    }
    
    return scalar;
  }

  @Override
  public final Flushable scalarSink() {
    // Chains the member sinks in order: the input, then each condition with its output, then the
    // default.
    Flushable s = input.scalarSink();
    
    for (int i=0; i<outputs.length; i++) {
      s = Flushables.valueOf(
          s, 
          conditions[i].scalarSink(),
          outputs[i].scalarSink());
    }
    
    // A scalar switch adds itself to the scalar chain so its flush runs there. Otherwise it adds
    // itself to the aggregate chain instead.
    if (isScalar())
      return Flushables.valueOf(s, defaultOutput.scalarSink(), this);
    else
      return Flushables.valueOf(s, defaultOutput.scalarSink());
  }

  @Override
  public final Flushable aggregateSink() {
    // A scalar switch has no aggregate sink, because its flush already runs from scalarSink.
    if (isScalar())
      return null;
    
    Flushable s = input.aggregateSink();
    
    for (int i=0; i<outputs.length; i++) {
      s = Flushables.valueOf(
          s, 
          conditions[i].aggregateSink(),
          outputs[i].aggregateSink());
    }
    
    return Flushables.valueOf(s, defaultOutput.aggregateSink(), this);
  }

  /*-------------------------------------------------------------------------*/
  /* SELECT                                                                  */
  /*-------------------------------------------------------------------------*/
  
  @Override
  public void flush() throws IOException {
    // Each buffered input value is selected separately, so an input with several values can write
    // several outputs.
    int size = inputBuffer.size();
    
    if (size == 0) {
      // An input with no values matches no case, so the default is written.
      defaultOutputBuffer.flush(sink, sinkId);
    }
    else {
      for (int i=0; i<size; i++) {
        select(i);
      }
    }
    
    // Every buffer is cleared after writing, so values do not carry over into the next flush.
    inputBuffer.reset();
    
    for (int i=0; i<outputs.length; i++) {
      outputBuffers[i].reset();
      conditionBuffers[i].reset();
    }
    
    defaultOutputBuffer.reset();
  }
  
  private void select(int index) throws IOException {
    
    for (int i=0; i<outputs.length; i++) {
      // The first equal case wins. Example: with conditions 1 and 2 and an input of 2, outputs[1]
      // is written.
      if (inputBuffer.compare(index, CompareOperator.EQ, conditionBuffers[i])) {
        outputBuffers[i].flush(sink, sinkId);
        
        return;
      }
    }
    defaultOutputBuffer.flush(sink, sinkId);
  }
  
  /*-------------------------------------------------------------------------*/
  /* STATE                                                                   */
  /*-------------------------------------------------------------------------*/
  
  @Override
  public void saveState(DataOutput out) throws IOException {
    // The write order is the input, then each condition and output pair, then the default.
    // addState reads the same order, so both sides must have the same number of cases.
    input.saveState(out);
    inputBuffer.flush(out);
    
    for (int i=0; i<outputs.length; i++) {
      conditions[i].saveState(out);
      conditionBuffers[i].flush(out);
      outputs[i].saveState(out);
      outputBuffers[i].flush(out);
    }
    
    defaultOutput.saveState(out);
    defaultOutputBuffer.flush(out);
  }
  
  @Override
  public void addState(DataInput in) throws IOException {
    input.addState(in);
    inputBuffer.addState(in);
    
    for (int i=0; i<outputs.length; i++) {
      conditions[i].addState(in);
      conditionBuffers[i].addState(in);
      outputs[i].addState(in);
      outputBuffers[i].addState(in);
    }
    
    defaultOutput.addState(in);
    defaultOutputBuffer.addState(in);
  }
  
  @Override
  public void reset() {
    // Resets both the member arguments and their buffers, in the same order as saveState.
    input.reset();
    inputBuffer.reset();
    
    for (int i=0; i<outputs.length; i++) {
      conditions[i].reset();
      conditionBuffers[i].reset();
      outputs[i].reset();
      outputBuffers[i].reset();
    }
    
    defaultOutput.reset();
    defaultOutputBuffer.reset();
  }
}
