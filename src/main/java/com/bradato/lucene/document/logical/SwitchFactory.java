/*
 * Handles switch expressions. rewrite drops or resolves cases whose conditions are constant, eval
 * picks the matching case for one document context, and createArgument builds a SwitchArgument.
 * The input and all conditions are coerced to one type so they can be compared. The default and
 * all outputs are coerced to a second type, so the result has one type whichever case is taken.
 */
package com.bradato.lucene.document.logical;

import com.bradato.lucene.document.DocumentBuilder;
import com.bradato.lucene.document.DocumentContext;
import com.bradato.lucene.document.FieldArgument;
import com.bradato.lucene.document.FieldExpressionFactory;
import com.bradato.lucene.document.buffer.FieldBuffer;
import com.bradato.lucene.document.buffer.FieldBuffers;
import com.bradato.lucene.document.constant.ConstantArgument;
import com.bradato.lucene.document.constant.ConstantValue;
import com.bradato.lucene.schema.DataType;
import com.bradato.sdk.search.fields.FieldExpression;
import com.bradato.sdk.search.fields.Switch;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SwitchFactory extends FieldExpressionFactory<Switch> {
  
  public SwitchFactory() {
    super();
  }
  
  @Override
  public FieldExpression rewrite(DocumentContext context, Switch input) {
    ConstantValue constantInput = context.toConstant(input.getInput());

    // A constant NULL input cannot equal any condition, so the default output is the result.
    if (constantInput != null && constantInput.isNull()) {
      return input.getDefaultOutput();
    }

    // The rewritten switch starts with the same input and default and receives only the cases that
    // survive.
    Switch rewrite = new Switch(input.getInput(), input.getDefaultOutput());
    boolean useRewrite = false;

    for (Switch.Case c : input.getCases()) {
      ConstantValue arg = context.toConstant(c.getCondition());
      
      // A non-constant condition cannot be evaluated here, so the case is kept
      
      if (arg == null) {
        rewrite.addCase(c);
        continue;
      }
      
      // If the arg is null it cannot match the input
      
      if (arg.isNull()) {
        // There is something to be optimized
        
        useRewrite = true;
        continue;
      }
      
      // If the input is not constant the case is kept
      
      if (constantInput == null) {
        rewrite.addCase(c);
        continue;
      }
      
      // Example: a constant input of 3 with cases 1, 3 and 5. Case 1 is dropped and case 3 becomes
      // the default. The loop then stops, so case 5 is never added and the default alone is
      // returned.
      if (CompareFactory.compare(CompareOperator.EQ, constantInput, arg)) {
        // This case matches the constant input.
        // It's the new default
        
        rewrite.setDefaultOutput(c.getOutput());
        useRewrite = true;
        
        break;
      }
      else {
        // Otherwise the case is excluded by the constant input value
        
        useRewrite = true;
      }
    }
    
    // The rewrite is used only if at least one case was dropped or resolved.
    Switch result = useRewrite ? rewrite : input;
      
    // If all the cases were rewritten then return the default output
    
    if (result.getCases().size() == 0) {
      return result.getDefaultOutput();
    }
    
    return result;
  }
  
  private FieldArgument value(DocumentBuilder document, FieldExpression input) throws IOException {
    ConstantValue arg = document.toConstant(input);
    
    return 
        arg == null ?
        document.createArgument(input) :
        new ConstantArgument(arg);
  }
  
  /**
   * Folds coerceMinDateResolution over the first type and each listed type, from left to right.
   */
  private DataType coerce(DataType.Aware a, List<? extends DataType.Aware> args) {
    DataType type = new DataType(a);
    for (DataType.Aware arg : args) {
      type = type.coerceMinDateResolution(new DataType(arg));
    }
    return type;
  }
  
  private FieldArgument compile(FieldArgument arg, DataType type) throws IOException {
    // A constant is cast through its own cast method. Any other argument goes through the
    // inherited cast.
    if (arg instanceof ConstantArgument) {
      return ((ConstantArgument)arg).cast(
          type.type, 
          type.dateResolution,
          type.scale);
    }
    
    return cast(
        arg, 
        type.type,
        type.dateResolution,
        type.scale);
  }
  
  private FieldArgument[] compile(List<FieldArgument> args, DataType type) throws IOException {
    FieldArgument[] result = new FieldArgument[args.size()];
    
    for (int i=0; i<result.length; i++) {
      result[i] = compile(args.get(i), type);
    }
    return result;
  }
  
  @Override
  public FieldBuffer eval(DocumentContext context, Switch source) throws IOException {
    FieldBuffer input = context.eval(source.getInput());
    FieldBuffer defaultOutput = context.eval(source.getDefaultOutput());
    List<FieldBuffer> conditions = new ArrayList<FieldBuffer>();
    List<FieldBuffer> outputs = new ArrayList<FieldBuffer>();
    
    for (Switch.Case c : source.getCases()) {
      conditions.add(context.eval(c.getCondition()));
      outputs.add(context.eval(c.getOutput()));
    }
    
    // The input type comes from the input and every condition. The output type comes from the
    // default and every output.
    DataType inputType = coerce(input, conditions);
    DataType outputType = coerce(defaultOutput, outputs);

    input = FieldBuffers.cast(input, inputType);
    
    for (int i=0; i<conditions.size(); i++) {
      FieldBuffer c = FieldBuffers.cast(conditions.get(i), inputType);
      
      // Conditions are cast and compared one at a time, and the first equal one decides the
      // output.
      if (input.compare(CompareOperator.EQ, c)) {
        return FieldBuffers.cast(outputs.get(i), outputType);
      }
    }
    
    return FieldBuffers.cast(defaultOutput, outputType);
  }
  
  @Override
  public FieldArgument createArgument(DocumentBuilder document, Switch source) throws IOException {
    FieldArgument input = value(document, source.getInput());
    FieldArgument defaultOutput = value(document, source.getDefaultOutput());
    List<FieldArgument> conditions = new ArrayList<FieldArgument>();
    List<FieldArgument> outputs = new ArrayList<FieldArgument>();
    
    for (Switch.Case c : source.getCases()) {
      conditions.add(value(document, c.getCondition()));
      outputs.add(value(document, c.getOutput()));
    }
    
    // The types are derived before compiling, so SwitchArgument receives arguments that are
    // already cast. The output type also becomes its declared type.
    DataType inputType = coerce(input, conditions);
    DataType outputType = coerce(defaultOutput, outputs);
    
    return new SwitchArgument(
        outputType,
        compile(input, inputType),
        compile(conditions, inputType),
        compile(outputs, outputType),
        compile(defaultOutput, outputType));
  }
}
