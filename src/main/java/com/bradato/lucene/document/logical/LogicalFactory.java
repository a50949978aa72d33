/*
 * Handles AND, OR and NOT boolean expressions. rewrite folds constant arguments, eval computes one
 * boolean for a document context, and createArgument builds a Conjunction, Disjunction or
 * Complement that aggregates values per flush. The private helpers fix the meaning. AND starts
 * from true and combines with AND. OR and NOT start from false and combine with OR. NOT first
 * negates each argument, so NOT over several arguments is true when any argument is false.
 */
package com.bradato.lucene.document.logical;

import com.bradato.lucene.document.DocumentBuilder;
import com.bradato.lucene.document.DocumentContext;
import com.bradato.lucene.document.FieldArgument;
import com.bradato.lucene.document.FieldExpressionFactory;
import com.bradato.lucene.document.buffer.FieldBuffer;
import com.bradato.lucene.document.constant.ConstantBoolean;
import com.bradato.lucene.document.constant.ConstantValue;
import com.bradato.lucene.document.constant.NullValue;
import com.bradato.sdk.search.fields.BooleanExpression;
import com.bradato.sdk.search.fields.BooleanExpression.Operator;
import com.bradato.sdk.search.fields.Constant;
import com.bradato.sdk.search.fields.FieldExpression;

import java.io.IOException;

public class LogicalFactory extends FieldExpressionFactory<BooleanExpression> {
  
  public LogicalFactory() {
    super();
  }
  
  @Override
  public FieldExpression rewrite(DocumentContext context, BooleanExpression source) {
    FieldExpression[] args = source.getArguments();
    
    // An expression with no arguments folds to the NULL constant.
    if (args.length == 0)
      return new Constant();  // FNull
    
    Operator op = source.getOperator();
    // optimize stays true only while every argument seen so far is a constant.
    boolean optimize = true;
    boolean shortCircuit = false;
    boolean state = initialState(op);
    
    for (FieldExpression arg : args) {
      ConstantValue constant = context.toConstant(arg);
      
      if (constant == null) {
        optimize = false;
      }
      else if (constant.isNull()) { // if any value is NULL the result is NULL
        return new Constant();  // FNull
      }
      else {
        // For NOT, init negates the constant before it is combined into state.
        boolean value = init(op, constant.booleanValue());
        
        state = eval(op, state, value);
        shortCircuit = shortCircuit(op, value);
      }
    }
    
    // Example: OR(true, false) has only constants. state goes from false to true and stays true,
    // so it folds to Constant(true).
    return !optimize && !shortCircuit ?
        source :
        new Constant(state);
  }
    
  @Override
  public FieldBuffer eval(DocumentContext context, BooleanExpression input) throws IOException {
    FieldExpression[] args = input.getArguments();
    
    if (args.length == 0)
      return new NullValue();
    
    Operator op = input.getOperator();
    boolean state = initialState(op);
    
    for (FieldExpression arg : args) {
      FieldBuffer buffer = context.eval(arg);
      
      // An empty buffer stands for NULL and makes the whole result NULL.
      if (buffer.size() == 0) // if any value is NULL the result is NULL
        return new NullValue();
      
      // Example for NOT(true, false): the values become false and true, and OR gives true.
      state = eval(op, state, init(op, buffer.logicalValue()));
    }
    
    return new ConstantBoolean(state);
  }

  /*-------------------------------------------------------------------------*/
  /* HELPERS                                                                 */
  /*-------------------------------------------------------------------------*/
  
  private static boolean shortCircuit(Operator op, boolean value) {
    // AND is decided by a false value. OR and NOT are decided by a true value after init has
    // negated it.
    return  op == Operator.AND ?  !value : value;
  }
  
  private static boolean initialState(Operator op) {
    return op == Operator.AND;
  }
  
  private static boolean init(Operator op, boolean value) {
    return op == Operator.NOT ?
        !value :
        value;
  }

  private static boolean eval(Operator op, boolean left, boolean right) {
    return op == Operator.AND ?
        left && right :
        left || right;
  }
  
  /*-------------------------------------------------------------------------*/
  /* CREATE ARGUMENT                                                         */
  /*-------------------------------------------------------------------------*/
  
  @Override
  public FieldArgument createArgument(DocumentBuilder document, BooleanExpression expr) throws IOException {
    Operator op = expr.getOperator();
    FieldExpression[] exprs = expr.getArguments();
    FieldArgument[] args = new FieldArgument[exprs.length];
    
    for (int i=0; i<args.length; i++) {
      args[i] = document.createArgument(exprs[i]);
    }
    
    // Complement uses the default true and negates its inputs, which matches how init and eval
    // treat NOT.
    switch (expr.getOperator()) {
      case AND: return new Conjunction(args);
      case OR:  return new Disjunction(args);
      case NOT: return new Complement(args);
   
      default:
        // Any operator other than AND, OR and NOT is rejected here.
        throw new UnsupportedOperationException(op + " not supported");
    }
  }
  
  private static final class Conjunction extends LogicalArgument {
    public Conjunction(FieldArgument[] args) {
      super(args, false);
    }
  }
  
  private static final class Disjunction extends LogicalArgument {
    public Disjunction(FieldArgument[] args) {
      super(args, true);
    }
  }
  
  private static final class Complement extends LogicalArgument {
    public Complement(FieldArgument[] args) {
      super(args, true);
    }
    
    @Override
    public void addBoolean(int i, boolean value) throws IOException {
      // Negates each input before the shared logic, so a false input counts as the deciding true.
      super.addBoolean(i, !value);
    }
  }
}
