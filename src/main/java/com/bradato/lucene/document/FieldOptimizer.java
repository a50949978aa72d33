/*
 * Rewrites a field expression tree bottom-up to hoist clause contexts. handleFieldExpression first
 * rewrites the children with itself. It then collapses a clause directly wrapping another clause
 * into the inner one. For any other node with children, it runs FieldStatistics over the children
 * to count constants and clauses that share a name. postProcess either rewraps the whole node in
 * one ClauseContext after stripping the children's wrappers, or strips only ".root" wrappers
 * around constants. The single stats object is shared by the whole recursion. This works because
 * each node's pass completes and resets in the finally block before control returns to the parent.
 */
package com.bradato.lucene.document;

import com.bradato.sdk.search.fields.ClauseContext;
import com.bradato.sdk.search.fields.FieldExpression;
import com.bradato.util.FieldExpressionHandler;

public final class FieldOptimizer extends FieldExpressionHandler {
  private static final RemoveClauseContext removeClauseContext = new RemoveClauseContext();
  private static final RemoveConstantClauseContext removeConstantClauseContext = new RemoveConstantClauseContext();

  private final FieldStatistics stats = new FieldStatistics();

  public FieldOptimizer() {
    ;
  }

  @Override
  public FieldExpression handleFieldExpression(FieldExpression input) {
    input = input.rewriteChildren(this);
    // A null result from the child rewrite is passed back unchanged.
    if (input == null) {
      // ignore
    } else if (input instanceof ClauseContext) {
      ClauseContext c = (ClauseContext)input;
      FieldExpression child = c.getExpression();
      // The outer clause name is dropped: the inner clause is cloned and given the outer alias, or
      // a null alias when the outer has none.
      if (child instanceof ClauseContext) {
        // Strip of redundant clause contexts
        String alias = input.containsAlias() ? input.getAlias() : null;
        FieldExpression result = child.clone();
        result.setAlias(alias);
        return result;
      }
    } else if (input.hasChildren()) {
      try {
        input.rewriteChildren(stats);
        return stats.postProcess(input);
      }
      finally {
        stats.reset();
      }
    }
    return input;
  }

  private static class FieldStatistics extends FieldExpressionHandler {
    private int constants = 0;
    private int total = 0;
    /**
     * Stays ".root" when only constant ".root" clauses were seen, so postProcess then wraps under
     * ".root".
     */
    private String clauseName = ".root";
    private int clauses = 0;
    private int constClauses = 0;

    @Override
    public FieldExpression handleFieldExpression(FieldExpression input) {
      ++total;
      if (input.isConstant()) {
        ++constants;
      }
      else if (input instanceof ClauseContext) {
        ClauseContext c = (ClauseContext)input;
        String newClauseName = c.getClauseName();
        FieldExpression child = c.getExpression();
        // A ".root" clause around a constant or null is counted both as a constant and as a
        // constant clause, not as a named clause.
        if (".root".equals(newClauseName) && isConstant(child)) {
          ++constants;
          ++constClauses;
        }
        else if (clauses == 0) {
          clauseName = newClauseName;
          clauses = 1;
        }
        else if (clauseName ==  newClauseName) {
          ++clauses;
        }
        else if (clauseName != null && clauseName.equals(newClauseName)) {
          ++clauses;
        }
        else {
          clauseName = newClauseName;
          clauses = 1;
        }
      }
      return input;
    }

    public FieldExpression postProcess(FieldExpression input) {
      // Wraps only when every child is a constant or belongs to the last run of clauses and at
      // least one clause was seen. For example, children Clause(a,"x"), Clause(b,"x") and a
      // constant give total 3 = 1 + 2, so the node is wrapped as clause "x". With "x","y","x",
      // total 3 ≠ 0 + 1, so it is not wrapped. All-constant children with no clause give 0 and
      // stay unwrapped.
      if (total == (constants + clauses) && ((clauses + constClauses) != 0)) {
        // It's all clauses or constants... so move the clause on a level if one was found
        input = input.rewriteChildren(removeClauseContext);
        String alias = input.containsAlias() ? input.getAlias() : null;
        // The alias moves from the node to the new wrapper so it is not applied twice.
        input.setAlias(null);
        return new ClauseContext(input, clauseName, alias);
      }
      // Remove the constant wrapper
      else if (constClauses != 0) {
        return input.rewriteChildren(removeConstantClauseContext);
      }
      return input;
    }

    public void reset() {
      constants = 0;
      constClauses = 0;
      total = 0;
      clauses = 0;
      clauseName = ".root";
    }
  }

  /**
   * A missing expression is treated as constant.
   */
  private static boolean isConstant(FieldExpression input) {
    return input == null || input.isConstant();
  }

  private static class RemoveClauseContext extends FieldExpressionHandler {
    @Override
    public FieldExpression handleFieldExpression(FieldExpression input) {
      if (input instanceof ClauseContext) {
        return ((ClauseContext)input).getExpression();
      }
      return input;
    }
  }

  private static class RemoveConstantClauseContext extends FieldExpressionHandler {
    @Override
    public FieldExpression handleFieldExpression(FieldExpression input) {
      if (input instanceof ClauseContext) {
        ClauseContext c = (ClauseContext)input;
        FieldExpression child = c.getExpression();
        if (".root".equals(c.getClauseName()) && isConstant(child)) {
          return child;
        }
      }
      return input;
    }
  }
}
