/*
 * Enumerates the six comparison operators that can relate a primary join key to a foreign one.
 * Each constant compares two ints, builds the matching Compare expression, and tests a Cardinality
 * against a key. The symbol given to the constructor is what the printing methods show. valueOf
 * maps the SDK's Compare.Operator onto these constants.
 */
package com.bradato.lucene.search.join;

import com.bradato.lucene.search.join.cardinality.Cardinality;
import com.bradato.lucene.util.ordinal.OrdinalCursor;
import com.bradato.sdk.search.fields.Compare;
import com.bradato.sdk.search.fields.FieldExpression;

/**
 * Join Operators, 
 * supports conversion from the external {@link com.bradato.sdk.search.fields.Compare.Operator} API.
 */
public enum JoinOperator {

    /**
     * Equal to operator.
     */
    EQ("=") {
        @Override
        public boolean eval(int a, int b) {
            // Compares two int keys directly; the other constants differ here only in the operator
            // used.
            return a == b;
        }
        @Override
        public FieldExpression eval(FieldExpression a, FieldExpression b) {
            return new Compare(Compare.Operator.EQ, a, b);
        }

        @Override
        public boolean match(Cardinality cardinality, int key) {
            return cardinality.equalTo(key);
        }
        // Only EQ overrides cursor-based matching; every other constant inherits the default,
        // which returns false.
        @Override
        public boolean match(Cardinality cardinality, OrdinalCursor cursor, int doc) {
            return cardinality.equalTo(cursor, doc);
        }
        
        @Override
        public String toString(FieldExpression primaryKey, FieldExpression foreignKey) {
            // An equi-join on the same key, with the foreign key absent or equal ignoring alias,
            // prints as just the key, for example "k" instead of "k=k".
            if ((foreignKey == null) || (foreignKey.equalsIgnoreAlias(primaryKey))) {
                return primaryKey.toString(); 
            } else {
                return super.toString(primaryKey, foreignKey);
            }
        }
    },
    
    /**
     * Not equal to operator.
     */
    NE("<>") {
        @Override
        public boolean eval(int a, int b) {
            return a != b;
        }
        @Override
        public FieldExpression eval(FieldExpression a, FieldExpression b) {
            return new Compare(Compare.Operator.NE, a, b);
        }
        @Override
        public boolean match(Cardinality cardinality, int key) {
            return cardinality.notEqualTo(key);
        }
    },
    
    /**
     * Less Than or Equal to operator.
     */
    LE("<=") {
        @Override
        public boolean eval(int a, int b) {
            return a <= b;
        }
        @Override
        public FieldExpression eval(FieldExpression a, FieldExpression b) {
            return new Compare(Compare.Operator.LE, a, b);
        }
        @Override
        public boolean match(Cardinality cardinality, int key) {
            return cardinality.lessThanEqualTo(key);
        }
    },
    
    /**
     * Less Than operator.
     */
    LT("<") {
        @Override
        public boolean eval(int a, int b) {
            return a < b;
        }
        @Override
        public FieldExpression eval(FieldExpression a, FieldExpression b) {
            return new Compare(Compare.Operator.LT, a, b);
        }
        @Override
        public boolean match(Cardinality cardinality, int key) {
            return cardinality.lessThan(key);
        }
    },
    
    /**
     * Greater Than or Equal to operator.
     */
    GE(">=") {
        @Override
        public boolean eval(int a, int b) {
            return a >= b;
        }
        @Override
        public FieldExpression eval(FieldExpression a, FieldExpression b) {
            return new Compare(Compare.Operator.GE, a, b);
        }
        @Override
        public boolean match(Cardinality cardinality, int key) {
            return cardinality.greaterThanEqualTo(key);
        }
    },
    
    /**
     * Greater Than operator.
     */
    GT(">") {
        @Override
        public boolean eval(int a, int b) {
            return a > b;
        }
        @Override
        public FieldExpression eval(FieldExpression a, FieldExpression b) {
            return new Compare(Compare.Operator.GT, a, b);
        }
        @Override
        public boolean match(Cardinality cardinality, int key) {
            return cardinality.greaterThan(key);
        }
    };
    
    /**
     * The printed symbol, used by both toString methods.
     */
    private final String op;
    
    private JoinOperator(String op) {
        this.op = op;
    }
    
    @Override
    public String toString() { return op; }
    
    public abstract boolean eval(int a, int b);
    public abstract boolean match(Cardinality cardinality, int key);
    public abstract FieldExpression eval(FieldExpression a, FieldExpression b);
    
    /**
     * Writes primary, symbol and foreign with no spaces, for example "a<b"; a null foreign key
     * repeats the primary, as in "a<a".
     */
    public String toString(FieldExpression primaryKey, FieldExpression foreignKey) {
        StringBuilder buffer = new StringBuilder();
        buffer.append(primaryKey);
        buffer.append(op);
        buffer.append(foreignKey != null ? foreignKey : primaryKey);
        return buffer.toString();
    }
    
    /**
     * Subclasses that do not override this never match through a cursor.
     */
    public boolean match(Cardinality cardinality, OrdinalCursor cursor, int doc) {
        // Cursor-based matching is not supported by default.
        return false;
    }
    
    /**
     * Convert from the {@link Compare.Operator} to {@link JoinOperator}.
     */
    public static JoinOperator valueOf(Compare.Operator op) {
        // This overload, taking Compare.Operator, sits alongside the enum's own valueOf(String);
        // operators outside the six throw IllegalArgumentException.
        switch(op) {
            case EQ: return EQ;
            case NE: return NE;
            case GT: return GT;
            case LT: return LT;
            case GE: return GE;
            case LE: return LE;
            default: throw new IllegalArgumentException(op.toString());
        }
    }

    
}
