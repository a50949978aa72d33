/*
 * Handles a conditional expression that has a condition, a true value and a false value, in three
 * ways. rewrite folds it when the condition is constant. eval picks a branch for one document
 * context. createArgument builds a ConditionArgument. In both eval and createArgument, coerce
 * merges the two branch types through coerceMinDateResolution, and both branches are cast to that
 * type, so the result has one type whichever branch is taken. A NULL condition picks the false
 * branch, just like a false one.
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
import com.bradato.sdk.schema.SchemaField;
import com.bradato.sdk.search.fields.Cast;
import com.bradato.sdk.search.fields.Condition;
import com.bradato.sdk.search.fields.FieldExpression;

import java.io.IOException;

public class ConditionFactory extends FieldExpressionFactory<Condition> {
  public ConditionFactory() {
    super();
  }
  
  @Override
  public FieldExpression rewrite(DocumentContext context, Condition source) {
    // toConstant gives null when the condition cannot be reduced to a constant, so the expression
    // is returned unchanged for evaluation later.
    ConstantValue condition = context.toConstant(source.getCondition());
    
    if (condition == null) {
      return source;
    }
    
    // This is the type of the whole conditional, which the chosen branch must keep after folding.
    SchemaField.Type type = source.getType(context.getSchema());
    
    // A constant NULL condition counts as false, so the false branch is used.
    if (condition.isNull())
      return cast(context, source.getFalseValue(), type);
    
    if (condition.booleanValue())
      return cast(context, source.getTrueValue(), type);
    else
      return cast(context, source.getFalseValue(), type);
  }
  
  /**
   * Wraps the branch in a Cast only when its schema type differs from the conditional's type, so a
   * branch that already matches is returned as it is.
   */
  private static FieldExpression cast(DocumentContext context, FieldExpression input, SchemaField.Type type) {
    SchemaField.Type inputType = input.getType(context.getSchema());
    
    return inputType != type ?
        new Cast(input, type) :
        input;
  }
  
  /* ======================================================================== */
  
  private FieldArgument value(DocumentBuilder document, FieldExpression input) throws IOException {
    // Constant branches become a ConstantArgument that holds the value. All other branches are
    // built by the document builder.
    ConstantValue arg = document.toConstant(input);
    
    return 
        arg == null ?
        document.createArgument(input) :
        new ConstantArgument(arg);
  }
  
  /**
   * Cast the argument type without coercing its values.
   */
  @SuppressWarnings("javadoc")
  public FieldArgument cast(DataType type, FieldArgument arg) throws IOException {
    // A constant is cast through its own cast method. Any other argument goes through the
    // inherited cast with the same type, date resolution and scale.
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
  
  @Override
  public FieldBuffer eval(DocumentContext context, Condition input) throws IOException {
    // All three operands are evaluated before the branch is chosen, because both branch buffers
    // feed coerce and so fix the result type.
    FieldBuffer condition = context.eval(input.getCondition());
    FieldBuffer trueValue = context.eval(input.getTrueValue());
    FieldBuffer falseValue = context.eval(input.getFalseValue());
    
    if (condition.logicalValue())
      return FieldBuffers.cast(trueValue, coerce(trueValue, falseValue));
    else
      return FieldBuffers.cast(falseValue, coerce(trueValue, falseValue));
  }
  
  @Override
  public FieldArgument createArgument(DocumentBuilder document, Condition source) throws IOException {
    FieldExpression condition = source.getCondition();
    FieldArgument trueArg = value(document, source.getTrueValue());
    FieldArgument falseArg = value(document, source.getFalseValue());
    // The shared type is derived from both branches before either one is cast.
    DataType type = coerce(trueArg, falseArg);
    
    // The condition is wrapped with toBoolean, while both branches are cast to the shared type.
    return new ConditionArgument(
        toBoolean(document.createArgument(condition)),
        cast(type, trueArg),
        cast(type, falseArg));
  }
  
  private DataType coerce(DataType.Aware trueValue, DataType.Aware falseValue) {
    return 
        new DataType(trueValue).coerceMinDateResolution(
        new DataType(falseValue));
  }
}
