/*
 * Holds a join on-clause as an operator and two key expressions. The string constructor builds an
 * equality on stored fields, using the primary key field for the foreign side when no foreign key
 * is given.
 */
package com.bradato.lucene.search.join;

import com.bradato.sdk.search.fields.FieldExpression;
import com.bradato.sdk.search.fields.StoredField;
import com.bradato.util.ObjectUtils;

/**
 * The join expression is the parsed representation of the on-clause
 * of the join operation.
 */
public final class JoinExpression {

    public final JoinOperator op;
    public final FieldExpression primaryKey;
    public final FieldExpression foreignKey;

    public JoinExpression(String primaryKey, String foreignKey) {
        op = JoinOperator.EQ;
        this.primaryKey = (primaryKey != null ? new StoredField(primaryKey) : null);
        // A null foreign key name reuses the same StoredField instance, so both sides join on one
        // field.
        this.foreignKey = (foreignKey != null ? new StoredField(foreignKey) : this.primaryKey);
    }

    public JoinExpression(JoinOperator op, FieldExpression primaryKey, FieldExpression foreignKey) {
        this.op = op;
        this.primaryKey = primaryKey;
        this.foreignKey = foreignKey;
    }

    @Override
    public int hashCode() {
        // Hashes only the primary key; equal expressions share it, so this stays consistent with
        // equals.
        return (primaryKey != null ? primaryKey.hashCode() : 0);
    }

    @Override
    public boolean equals(Object other) {
        if (other instanceof JoinExpression) {
            JoinExpression o = (JoinExpression) other;
            return op == o.op && ObjectUtils.equals(primaryKey, o.primaryKey) && ObjectUtils.equals(foreignKey, o.foreignKey);
        }
        return false;
    }

}
