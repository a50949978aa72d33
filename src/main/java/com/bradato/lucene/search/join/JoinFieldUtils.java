/*
 * Breaks a join's ON expression into the parts a join query needs, and builds such expressions
 * back. normalize first pushes each ClauseContext down onto the leaf fields, renames the child
 * table to the foreign clause, flattens ANDs, pushes NOT inward and factors terms shared by every
 * branch out of an OR, then runs FieldOptimizer. getConstraints splits the normalized top-level
 * AND into a mutable list. The getPrimaryConstraint, getForeignConstraint, getConstantConstraint,
 * getEquiJoin and getJoinExpression methods each remove the items they claim from that list. The
 * order in which they are called therefore decides which method gets an item and what is left
 * over.
 */
package com.bradato.lucene.search.join;

import com.bradato.lucene.document.FieldOptimizer;
import com.bradato.sdk.BradatoRuntimeException;
import com.bradato.sdk.error.SearchEngineError;
import com.bradato.sdk.search.fields.BooleanExpression;
import com.bradato.sdk.search.fields.ClauseContext;
import com.bradato.sdk.search.fields.Compare;
import com.bradato.sdk.search.fields.Constant;
import com.bradato.sdk.search.fields.FieldExpression;
import com.bradato.util.FieldExpressionHandler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * Utility methods for working with Join Field Expressions.
 */
public final class JoinFieldUtils {

    /**
     * Indicates that this constraint is from the root of the join query, and is independent of the join key.
     */
    private static final String PRIMARY_KEY_CLAUSE = ".root";
    
    /**
     * Indicates that this constraint is from the Join Clause, and is relative to the join key.
     */
    private static final String FOREIGN_KEY_CLAUSE = ".clause";
    
    private JoinFieldUtils() { }
    
    
    /**
     * Get list of all static constraints from the given expression.
     */
    public static List<FieldExpression> getConstraints(FieldExpression field) {
    	// A null child table means only the ".root" and ".clause" names are accepted; a leaf under
    	// any other clause name makes normalize throw.
    	List<FieldExpression> result = new ArrayList<FieldExpression>();
    	getConstraints(result, normalize(field, null));
        return result;
    }

    /**
     * A top-level AND gives one list item per argument; any other expression is a single item, and
     * null adds nothing, so the caller gets an empty list.
     */
    private static void getConstraints(List<FieldExpression> result, FieldExpression field) {
        if (field instanceof BooleanExpression) {
            BooleanExpression boolField = (BooleanExpression) field;
            if (boolField.getOperator() == BooleanExpression.Operator.AND) {
                int size = boolField.getArgumentCount();
                for (int i = 0; i < size; i++) {
                    result.add(boolField.getArgument(i));
                }
            } else {
                result.add(field);
            }
        } else if (field != null) {
            result.add(field);
        }
    }
    
    /**
     * Get list of all static constraints from the given expression relative to a clause.
     */
    public static List<FieldExpression> getConstraints(FieldExpression field, String clauseName) {
    	List<FieldExpression> result = new ArrayList<FieldExpression>();
    	// Leaf fields under a ClauseContext named clauseName are rewrapped as ".clause" (foreign)
    	// references before the split.
    	getConstraints(result, normalize(field, clauseName));
        return result;
    }
    
    /**
     * Extract the subset of constraints that are limits on the primary table.
     */
    public static FieldExpression getPrimaryConstraint(List<FieldExpression> fields) {
    	// Claims each item that is a ".root" ClauseContext, unwraps it and ANDs the results. For
    	// example, [root(a > 1), root(k) = clause(k)] returns a > 1 and leaves only the comparison
    	// in the list, because a Compare of two contexts is not itself a ClauseContext.
    	if (fields.size() > 0) {
    		List<FieldExpression> result = null;
    		Iterator<FieldExpression> iter = fields.iterator();
    		while (iter.hasNext()) {
    			FieldExpression field = iter.next();
    			field = toClauseExpression(field, PRIMARY_KEY_CLAUSE);
    			if (field != null) {
    			    // The list is created lazily, so when nothing matches toConjunction gets null
    			    // and the method returns null.
    			    result = (result == null) ? new ArrayList<FieldExpression>() : result;
    			    // Removing through the iterator changes the caller's list, so that list must
    			    // be mutable and the claimed items are no longer there for later calls.
    			    iter.remove();
    				result.add(field);
    			}
    		}
            return toConjunction(result);
    	}
    	return null;
    }
    
    /**
     * Extract the subset of constraints that are limits on the foreign table.
     */
    public static FieldExpression getForeignConstraint(List<FieldExpression> fields) {
        if (fields.size() > 0) {
            List<FieldExpression> result = null;
            Iterator<FieldExpression> iter = fields.iterator();
            while (iter.hasNext()) {
                FieldExpression field = iter.next();
                // Constant items are claimed here along with ".clause" items, so a later
                // getConstantConstraint on the same list finds none of them.
                if (field.isConstant()) {
                    result = (result == null) ? new ArrayList<FieldExpression>() : result;
                    iter.remove();
                    result.add(field);
                } else {
                    field = toClauseExpression(field, FOREIGN_KEY_CLAUSE);
                    if (field != null) {
                        result = (result == null) ? new ArrayList<FieldExpression>() : result;
                        iter.remove();
                        result.add(field);
                    }
                }
            }
            return toConjunction(result);
        }
        return null;
    }
    
    /**
     * Extract the subset of constraints that are constant for both primary and foreign tables.
     */
    public static FieldExpression getConstantConstraint(List<FieldExpression> fields) {
        // Only items reporting isConstant are claimed; context-wrapped items stay in the list.
        if (fields.size() > 0) {
            List<FieldExpression> result = null;
            Iterator<FieldExpression> iter = fields.iterator();
            while (iter.hasNext()) {
                FieldExpression field = iter.next();
                if (field.isConstant()) {
                    result = (result == null) ? new ArrayList<FieldExpression>() : result;
                    iter.remove();
                    result.add(field);
                }
            }
            return toConjunction(result);
        }
        return null;
    }
    
    /**
     * Claims only the first EQ comparison between a root side and a clause side and leaves every
     * other item in place; null when there is none.
     */
    public static JoinExpression getEquiJoin(List<FieldExpression> fields) {
    	if (fields.size() > 0) {
    		Iterator<FieldExpression> iter = fields.iterator();
    		while (iter.hasNext()) {
    			JoinExpression expr = toEquiJoin(iter.next());
    			if (expr != null) {
    				iter.remove();
    				return expr;
    			}
    		}
    	}
    	return null;
    }
    
    /**
     * Accepts any of the six comparison operators, but still claims just the first match.
     */
    public static JoinExpression getJoinExpression(List<FieldExpression> fields) {
        if (fields.size() > 0) {
            Iterator<FieldExpression> iter = fields.iterator();
            while (iter.hasNext()) {
                JoinExpression expr = toJoinExpression(iter.next());
                if (expr != null) {
                    iter.remove();
                    return expr;
                }
            }
        }
        return null;
    }
    
    private static FieldExpression toClauseExpression(FieldExpression field, String clauseName) {
    	// Yields the wrapped expression only when the context name matches exactly; any other
    	// expression, including a bare Compare, yields null.
    	if (field instanceof ClauseContext) {
    		ClauseContext c = (ClauseContext) field;
    		return (clauseName.equals(c.getClauseName())) ? c.getExpression() : null;
    	} else {
    		return null;
    	}
    }
    
    private static JoinExpression toEquiJoin(FieldExpression field) {
    	if (field instanceof Compare) {
    		Compare compare = (Compare) field;
    		if (compare.getOperator() == Compare.Operator.EQ) {
    			return toJoinExpression(compare);
    		}
    	}
    	return null;
    }

    
    private static JoinExpression toJoinExpression(FieldExpression field) {
        return (field instanceof Compare) ? toJoinExpression((Compare) field) : null;
    }
    
    /**
     * Both arguments must be ClauseContexts, one root and one clause; two contexts on the same
     * side, or any other argument type, give null.
     */
    private static JoinExpression toJoinExpression(Compare field) {
    	FieldExpression a = field.getFirstArgument();
    	FieldExpression b = field.getSecondArgument();
    	if ((a instanceof ClauseContext) && (b instanceof ClauseContext)) {
    		ClauseContext ac = (ClauseContext) a;
    		ClauseContext bc = (ClauseContext) b;
    		
    		String an = ac.getClauseName();
    		String bn = bc.getClauseName();
    		if (PRIMARY_KEY_CLAUSE.equals(an) && FOREIGN_KEY_CLAUSE.equals(bn)) {
    			// Root on the left already has the order JoinExpression expects, which is primary
    			// first and foreign second.
    			return toJoinExpression(field.getOperator(), ac.getExpression(), bc.getExpression());
    		} else if (FOREIGN_KEY_CLAUSE.equals(an) && PRIMARY_KEY_CLAUSE.equals(bn)) {
    			// Clause on the left: the operands are swapped so primary comes first, and reverse
    			// flips the operator to keep the meaning.
    			return reverse(field.getOperator(), bc.getExpression(), ac.getExpression());
    		}
    	}
    	return null;
    }
    
    /**
     * Copies the operator unchanged; an operator outside the six gives null, so the comparison is
     * not treated as a join.
     */
    private static JoinExpression toJoinExpression(Compare.Operator op, FieldExpression primary, FieldExpression foreign) {
    	switch(op) {
    		case EQ:
    			return new JoinExpression(JoinOperator.EQ, primary, foreign);
    		case LT:
    			return new JoinExpression(JoinOperator.LT, primary, foreign);
    		case GT:
    			return new JoinExpression(JoinOperator.GT, primary, foreign);
    		case LE:
    			return new JoinExpression(JoinOperator.LE, primary, foreign);
    		case GE:
    			return new JoinExpression(JoinOperator.GE, primary, foreign);
    		case NE:
    			return new JoinExpression(JoinOperator.NE, primary, foreign);
    		default:
    			return null;
    	}    		
    }
    
    /**
     * Flips the operator because the operands were swapped: clause(x) < root(y) becomes
     * JoinExpression(GT, y, x), that is y > x. EQ and NE are symmetric and stay as they are.
     */
    private static JoinExpression reverse(Compare.Operator op, FieldExpression primary, FieldExpression foreign) {
    	switch(op) {
		    case EQ:
		    	return new JoinExpression(JoinOperator.EQ, primary, foreign);
		    case LT:
		    	return new JoinExpression(JoinOperator.GT, primary, foreign);
		    case GT:
		    	return new JoinExpression(JoinOperator.LT, primary, foreign);
		    case LE:
		    	return new JoinExpression(JoinOperator.GE, primary, foreign);
			case GE:
				return new JoinExpression(JoinOperator.LE, primary, foreign);
			case NE:
				return new JoinExpression(JoinOperator.NE, primary, foreign);
			default:
				return null;
    	}
	}
    
    /**
     * Convert the two expressions to a single conjunction.
     */
    public static FieldExpression toConjunction(FieldExpression a, FieldExpression b) {
    	// Nested ANDs in either input are flattened first, so AND(x, y) and z give AND(x, y, z)
    	// and not AND(AND(x, y), z).
    	List<FieldExpression> args = new ArrayList<FieldExpression>();
    	unroll(BooleanExpression.Operator.AND, args, a);
    	unroll(BooleanExpression.Operator.AND, args, b);
    	return toConjunction(args);
    }
    
    /**
     * Convert a list of expressions to a single conjunction.
     */
    public static FieldExpression toConjunction(List<FieldExpression> args) {
        // A single expression is returned unwrapped, so a one-item AND is never built; null or
        // empty input gives null.
        if ((args != null) && (args.size() != 0)) {
            if (args.size() == 1) {
                return args.get(0);
            } else {
                return new BooleanExpression(BooleanExpression.Operator.AND, args);
            }
        } else {
            return null;
        }
    }
    
    /**
     * Convert a list of expressions to a single disjunction.
     */
    public static FieldExpression toDisjunction(List<FieldExpression> args) {
        // Same rules as toConjunction, but it builds an OR.
        if ((args != null) && (args.size() != 0)) {
            if (args.size() == 1) {
                return args.get(0);
            } else {
                return new BooleanExpression(BooleanExpression.Operator.OR, args);
            }
        } else {
            return null;
        }
    }
    
    /**
     * Compile a join constraint from the optional primary expression and 
     * optional foreign expression using the given operator and join key.
     */
    public static FieldExpression toConstraint(JoinOperator op, FieldExpression primary, FieldExpression foreign) {
        // A null foreign key means the same key is used on both sides. For example, EQ with
        // primary k gives root(k) = clause(k), which toJoinExpression turns back into
        // JoinExpression(EQ, k, k).
        if (primary == null) { return null; }
        if (foreign == null) {
            return op.eval(
                    new ClauseContext(primary, PRIMARY_KEY_CLAUSE), 
                    new ClauseContext(primary, FOREIGN_KEY_CLAUSE));
        } else {
            return op.eval(
                    new ClauseContext(primary, PRIMARY_KEY_CLAUSE), 
                    new ClauseContext(foreign, FOREIGN_KEY_CLAUSE));
        }
    }
    
    /**
     * Normalize the given field for a clause, treating references to the given
     * child table name as references to the foreign key clause.
     */
    public static FieldExpression normalize(FieldExpression field, String childTable) {
    	// The clause contexts are distributed before the optimizer runs, so the optimizer sees
    	// each leaf already wrapped in its context; a null field passes through as null.
    	if (field != null) {
            field = distributeContext(field, childTable);
        }
        if (field != null) {
            FieldOptimizer handler = new FieldOptimizer();
            field = handler.handleFieldExpression(field);
        }
        return field;
    }
    
    /**
     * Distribute ClauseContext's to individual comparisons. 
     */
    public static FieldExpression distributeContext(FieldExpression field, String childTable) {
    	// A new handler is made on each call because it keeps the current clause name in a mutable
    	// field while it walks the tree.
    	DistributeClauseContext handler = new DistributeClauseContext(childTable);
		return handler.handleFieldExpression(field);
    }
    
    private static final FieldExpressionHandler OPTIMIZE_HANDLER = new OptimizeClauseContext();
    private static final class OptimizeClauseContext extends FieldExpressionHandler {

        @Override
        public FieldExpression handleFieldExpression(FieldExpression field) {
            return field;
        }
    }
    
    /**
     * Walks the tree, tracking the nearest enclosing ClauseContext name. It drops the context
     * wrappers and wraps each leaf field again with that name, while also rewriting boolean nodes.
     */
    private static final class DistributeClauseContext extends FieldExpressionHandler {
    	private final String childTable;
    	/**
    	 * The innermost enclosing clause name during the descent; null above any ClauseContext.
    	 */
    	private String clauseName;
    	
    	public DistributeClauseContext(String childTable) {
    	    this.childTable = childTable;
    	}

        @Override
        public FieldExpression handleFieldExpression(FieldExpression field) {
            if (field instanceof ClauseContext) {
                ClauseContext context = (ClauseContext) field;
                // The outer name is saved and restored in finally, so sibling subtrees of a nested
                // context see the outer name again, even after a throw.
                String previousClauseName = clauseName;
                try {
                    clauseName = context.getClauseName();
                    if (clauseName != null) {
                        // Only the child table's name is mapped to the foreign clause; ".root" and
                        // ".clause" pass through as they are and are checked at the leaves.
                        if (clauseName.equals(childTable)) {
                            clauseName = FOREIGN_KEY_CLAUSE;
                        }
                    }
                    // The wrapper itself is discarded; its inner expression is handled under the
                    // new name.
                    return handleFieldExpression(context.getExpression());
                } finally {
                    clauseName = previousClauseName;
                }
            } else {
                if (field.hasChildren()) {
                    // The children are rewritten with this same handler first, so the boolean
                    // rewrites below work on already-wrapped leaves.
                    FieldExpression result = field.rewriteChildren(this);
                    if (result instanceof BooleanExpression) {
                        BooleanExpression be = (BooleanExpression) result;
                    // ANDs produced by rewriting children are flattened into a single conjunction.
                    if (be.getOperator() == BooleanExpression.Operator.AND) { 
                        List<FieldExpression> args = new ArrayList<FieldExpression>();
                        unroll(BooleanExpression.Operator.AND, args, be);
                        return JoinFieldUtils.toConjunction(args);
                    } else if (be.getOperator() == BooleanExpression.Operator.OR) { 
                        return optimizeDisjunction(be);
                    } else if (be.getOperator() == BooleanExpression.Operator.NOT) { 
                        List<FieldExpression> args = new ArrayList<FieldExpression>();
                        int size = be.getArgumentCount();
                        for (int i = 0; i < size; i++) {
                            exclude(args, be.getArgument(i));
                        }
                        return JoinFieldUtils.toConjunction(args);
                    }
                    }
                    return result;
                } else if (field instanceof Constant) {
                    return field;
                } else {
                    // A leaf with no enclosing context cannot be placed on either side of the
                    // join; a name other than root or clause after mapping is rejected too.
                    if (clauseName == null) {
                        throw new BradatoRuntimeException(SearchEngineError.EQUIJOIN_ERROR, 
                                "Ambiguous Join Field '%s': Must Specify Clause Context", field);
                    } else if (clauseName.equals(PRIMARY_KEY_CLAUSE) || clauseName.equals(FOREIGN_KEY_CLAUSE)) {
                        return new ClauseContext(field, clauseName);
                    } else {
                        throw new BradatoRuntimeException(SearchEngineError.EQUIJOIN_ERROR, 
                                "Illegal Clause '%s' for Join Field '%s'", clauseName, field);
                    }
                }
                
                
            }
        }
    }
    
    private static boolean isSame(FieldExpression a, FieldExpression b) {
		// Identity is checked first as a shortcut; otherwise the two are compared ignoring
		// aliases.
		return (a == b) || a.equalsIgnoreAlias(b);
	}
    
    /**
     * Returns the expression as an AND, or null when it is not one.
     */
    private static BooleanExpression isConjunction(FieldExpression field) {
        if (field instanceof BooleanExpression) {
            BooleanExpression e = (BooleanExpression) field;
            if (e.getOperator() == BooleanExpression.Operator.AND) {
                return e;
            }
        }
        return null;
    }
    
    /**
     * Removes one common term from a single OR branch. If the branch is exactly that term, null
     * signals that the term alone satisfies the branch. From an AND, the matching arguments are
     * dropped: AND(a, b) minus a gives b.
     */
    private static FieldExpression removeRequired(FieldExpression source, FieldExpression value) {
        if (isSame(source, value)) {
            return null;
        }
        BooleanExpression be = isConjunction(source);
        if (be != null) {
            List<FieldExpression> args = new ArrayList<FieldExpression>(be.getArgumentCount() - 1);
            for (int i = 0; i < be.getArgumentCount(); i++) {
                if (!isSame(value, be.getArgument(i))) {
                    args.add(be.getArgument(i));
                }
            }
            return toConjunction(args);
        } else {
            return source;
        }
    }
    
    private static void removeRequired(List<FieldExpression> fields, FieldExpression value) {
        ListIterator<FieldExpression> iter = fields.listIterator();
        while (iter.hasNext()) { 
            FieldExpression f = removeRequired(iter.next(), value);
            // A branch that was just the common term makes the whole OR true once that term is
            // factored out. Clearing the list makes toDisjunction return null, so only the common
            // terms remain: OR(a, AND(a, b)) becomes a.
            if (f == null) {
                fields.clear();
                return;
            } else {
                iter.set(f);
            }
        }
    }
    
    /**
     * True when the field is the term itself or an AND that has the term as a direct argument.
     */
    private static boolean containsRequired(FieldExpression field, FieldExpression required) {
        if (isSame(field, required)) {
            return true;
        }
        BooleanExpression be = isConjunction(field);
        if (be != null) {
            for (int i = 0; i < be.getArgumentCount(); i++) {
                if (isSame(required, be.getArgument(i))) {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * True only when every branch contains the term; an empty list gives true.
     */
    private static boolean containsRequired(List<FieldExpression> fields, FieldExpression required) {
        for (FieldExpression field : fields) {
            if (!containsRequired(field, required)) {
                return false;
            }
        }
        return true;
    }
        
    /**
     * Factors terms out of an OR when every branch requires them. Candidates come only from the
     * first branch, since a term common to all branches must appear there. For example, OR(AND(a,
     * b), AND(a, c)) gives common [a], branches [b, c], result AND(a, OR(b, c)).
     */
    private static FieldExpression optimizeDisjunction(BooleanExpression e) {
        List<FieldExpression> args = new ArrayList<FieldExpression>();
        unroll(BooleanExpression.Operator.OR, args, e);
        
        if (args.size() == 0) {
            return null;
        } else if (args.size() == 1) {
            return args.get(0);
        } else {
            // Find the required field(s)
            List<FieldExpression> required = null;
            BooleanExpression fb = isConjunction(args.get(0));
            if (fb != null) {
                for (int i = 0; i < fb.getArgumentCount(); i++) {
                    FieldExpression f = fb.getArgument(i);
                    if (containsRequired(args, f)) {
                        if (required == null) { required = new ArrayList<FieldExpression>(); }
                        required.add(f);
                    }    
                }
            } else {
                FieldExpression f = args.get(0);
                if (containsRequired(args, f)) {
                    if (required == null) { required = new ArrayList<FieldExpression>(); }
                    required.add(f);
                }
            }
            
            if (required != null) {
                // Each common term is removed in turn; if the first removal clears the list, the
                // later passes just iterate an empty list.
                for (FieldExpression f : required) {
                    removeRequired(args, f);
                }
                FieldExpression dis = JoinFieldUtils.toDisjunction(args);
                // dis is null when the branches were cleared, so the result is then only the AND
                // of the common terms.
                if (dis != null) {
                    required.add(dis);
                }
                return JoinFieldUtils.toConjunction(required);
            } else {
                return toDisjunction(args);
            }
        }
    }
    
    /**
     * Unroll expression with given operator into given result list.
     */
    private static void unroll(BooleanExpression.Operator op, List<FieldExpression> result, FieldExpression field) {
        // Recursively flattens nodes with the same operator; any other node is added whole. For
        // example, AND(a, AND(b, OR(c, d))) gives [a, b, OR(c, d)].
        if (field instanceof BooleanExpression) {
            BooleanExpression be = (BooleanExpression) field;
            if (be.getOperator() == op) {
                int size = be.getArgumentCount();
                for (int i = 0; i < size; i++) {
                    unroll(op, result, be.getArgument(i));
                }
                return;
            }
        }
        result.add(field);
    }
    
    /**
     * Add the negation of the field expression to the given list of conjoined expressions.
     */
    private static void exclude(List<FieldExpression> result, FieldExpression field) {
        if (field instanceof BooleanExpression) {
            BooleanExpression be = (BooleanExpression) field;
            int size = be.getArgumentCount();
            // A double negation: the arguments of the NOT are added directly to the conjunction.
            if (be.getOperator() == BooleanExpression.Operator.NOT) {
                for (int i = 0; i < size; i++) {
                    unroll(BooleanExpression.Operator.AND, result, be.getArgument(i));
                }
                return;
            } else if (be.getOperator() == BooleanExpression.Operator.OR) {
                // By De Morgan, NOT(a OR b) is NOT a AND NOT b, so each negation is added to the
                // same conjunction.
                for (int i = 0; i < size; i++) {
                    exclude(result, be.getArgument(i));
                }
                return;
            } else if (be.getOperator() == BooleanExpression.Operator.AND) {
                // By De Morgan, NOT(a AND b) is NOT a OR NOT b, so the negations are gathered and
                // added as one OR.
                List<FieldExpression> args = new ArrayList<FieldExpression>();
                for (int i = 0; i < size; i++) {
                    exclude(args, be.getArgument(i));
                }
                result.add(JoinFieldUtils.toDisjunction(args));
                return;
            }
        } else if (field instanceof Compare) {
            Compare compare = (Compare) field;
            // A comparison is negated by inverting its operator while keeping the operands in
            // order, so no NOT node is built.
            result.add(new Compare(
                    inverse(compare.getOperator()), 
                    compare.getFirstArgument(), 
                    compare.getSecondArgument()));
            return;
        }
        // Any other expression, including a BooleanExpression with another operator, is wrapped in
        // an explicit NOT.
        result.add(new BooleanExpression(BooleanExpression.Operator.NOT, field));
    }
    
    /**
     * Get the inverse Compare Operator.
     */
    private static Compare.Operator inverse(Compare.Operator op) {
        // This is logical negation, not an operand swap: NOT(a < b) is a >= b, so LT maps to GE.
        // Operators outside the six throw.
        switch (op) {
            case EQ:
                return Compare.Operator.NE;
            case LT:
                return Compare.Operator.GE;
            case GT:
                return Compare.Operator.LE;
            case LE:
                return Compare.Operator.GT;
            case GE:
                return Compare.Operator.LT;
            case NE:
                return Compare.Operator.EQ;
            default:
                throw new IllegalArgumentException("Unsupported Compare Operator: " + op);
        }
    }
}
