package com.bradato.sdk.search.query;

import com.bradato.util.query.QueryHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * A join over one or more tables sharing a key field: the from query selects the main table, the
 * where query (over all tables) selects what matches, and each clause names a table, joined on
 * the key field or on its own foreign key.
 */
public class CompositeJoinQuery extends Query {

    private static final long serialVersionUID = 1L;

    /**
     * A table of the join. The "alias" parameter names it; the "groupby" parameter groups its rows
     * on another field.
     */
    public static class Clause extends JoinClause {

        private static final long serialVersionUID = 1L;

        private String foreignKey;

        /**
         * No join expression: the clause joins on the key field, or on the foreign key when one is
         * given.
         */
        public Clause(Query query, JoinMode mode, String foreignKey) {
            super(query, mode, null);
            this.foreignKey = foreignKey;
        }

        /** The field of this table holding the key, or null to join on the key field itself. */
        public String getForeignKey() {
            return foreignKey;
        }

        @Override
        public Clause clone() {
            return (Clause) super.clone();
        }

        @Override
        public String toString() {
            // " BY" comes after the clause's closing parenthesis, e.g. INNER(q, {alias=a}) BY
            // parentId.
            return super.toString() + (foreignKey != null ? " BY " + foreignKey : "");
        }
    }

    private String field;
    private Query fromQuery;
    private Query query;
    private ArrayList<Clause> clauses = new ArrayList<Clause>();

    public CompositeJoinQuery(String field, Query fromQuery, Query query, Clause... clauses) {
        this.field = field;
        this.fromQuery = fromQuery;
        this.query = query;
        // Clauses keep the given order, which is also the order they are written in.
        for (Clause c : clauses) {
            add(c);
        }
    }

    /** The key field joining the tables. */
    public String getField() {
        return field;
    }

    public Query getFromQuery() {
        return fromQuery;
    }

    public void setFromQuery(Query fromQuery) {
        this.fromQuery = fromQuery;
    }

    /** The where query. */
    public Query getQuery() {
        return query;
    }

    public void setQuery(Query query) {
        this.query = query;
    }

    public void add(Clause clause) {
        clauses.add(clause);
    }

    /**
     * The live list: changing it changes this query.
     */
    public List<Clause> getClauses() {
        return clauses;
    }

    /**
     * The from query is rewritten first, then the where query, then each clause's query.
     */
    @Override
    public Query rewriteChildren(QueryHandler handler) {
        fromQuery = handler.handleQuery(fromQuery);
        query = handler.handleQuery(query);
        for (Clause c : clauses) {
            c.rewriteChildren(handler);
        }
        return this;
    }

    @Override
    public CompositeJoinQuery clone() {
        CompositeJoinQuery clone = (CompositeJoinQuery) super.clone();
        clone.fromQuery = clone(fromQuery);
        clone.query = clone(query);
        clone.clauses = new ArrayList<Clause>(clauses.size());
        for (Clause c : clauses) {
            clone.clauses.add(c.clone());
        }
        return clone;
    }

    @Override
    protected void toString(StringBuilder buffer, int indent) {
        // The key field directly follows the parenthesis, so every child, the first included, is
        // written with a separator.
        buffer.append("COMPOSITEJOIN(").append(field);
        appendChild(buffer, fromQuery, indent, false);
        appendChild(buffer, query, indent, false);
        for (Clause c : clauses) {
            appendChild(buffer, c, indent, false);
        }
        closeParameters(buffer, false);
    }
}
