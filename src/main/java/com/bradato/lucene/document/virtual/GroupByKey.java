package com.bradato.lucene.document.virtual;

import com.bradato.sdk.schema.Schema;
import com.bradato.sdk.schema.SchemaField;
import com.bradato.sdk.search.fields.FieldExpression;
import com.bradato.util.FieldExpressionHandler;

/**
 * Refers to one column of the query's group-by key by position; the alias only names the output.
 */
public class GroupByKey extends FieldExpression {

    private int columnId = 0;

    /**
     * Constructor used for group by aggregation when group by is used.
     *
     * @param  alias the user defined name of this group field
     * @param  columnId the id of the group field
     */
    public GroupByKey(final int columnId, final String alias) {
        super(alias);
        this.columnId = columnId;
    }


    /**
     * Never constant, because its value comes from the group key of each row, not from the
     * expression itself.
     */
    @Override
    public boolean isConstant() {
        return false;
    }

    @Override
    public boolean hasChildren() {
        return false;
    }

    @Override
    public FieldExpression rewriteChildren(FieldExpressionHandler handler) {
        return this;
    }

    @Override
    public SchemaField.Type getType(final Schema schema) {
        return SchemaField.Type.STRING;
    }

    public int getColumnId() {
        return columnId;
    }

    @Override
    protected void toString(final StringBuilder buffer, final StringMode mode) {
        buffer.append("GROUPBYKEY(").append(columnId).append(')');
    }

    /**
     * Two keys are equal, ignoring alias, exactly when their column ids match.
     */
    @Override
    public boolean equalsIgnoreAlias(final FieldExpression other) {
        return (other instanceof GroupByKey)
            && (columnId == ((GroupByKey) other).columnId);
    }

    @Override
    public int hashCode() {
        return super.hashCode() ^ columnId;
    }
}
