/*
 * Holds a parent query and an ordered list of join clauses, one per child table. Rewriting passes
 * the parent query to the handler, then lets each clause rewrite its own query. Cloning copies the
 * parent query and each clause into a new list, so adding clauses to the clone leaves the
 * original's list unchanged.
 */
package com.bradato.sdk.search.query;

import com.bradato.util.query.QueryHandler;

import java.util.ArrayList;

/**
 * Joins the documents of its query (the parents) with child tables, one per clause. Parameters:
 * "minimum" (how many clauses must match) and "score.explain".
 */
public class JoinQuery extends Query {

    private static final long serialVersionUID = 1L;

    private Query query;
    private ArrayList<JoinClause> clauses = new ArrayList<JoinClause>();

    public JoinQuery(Query query, JoinClause... clauses) {
        this.query = query;
        // Clauses keep the order given here, and later add calls append after them.
        for (JoinClause c : clauses) {
            add(c);
        }
    }

    public Query getQuery() {
        return query;
    }

    public void setQuery(Query query) {
        this.query = query;
    }

    public void add(JoinClause clause) {
        clauses.add(clause);
    }

    /** The number of clauses. */
    public int clauses() {
        return clauses.size();
    }

    /**
     * The index runs from 0 to clauses() - 1. ArrayList throws IndexOutOfBoundsException outside
     * that range.
     */
    public JoinClause getClause(int index) {
        return clauses.get(index);
    }

    @Override
    public Query rewriteChildren(QueryHandler handler) {
        query = handler.handleQuery(query);
        for (JoinClause c : clauses) {
            // Each clause replaces only its own query through the handler; its join expression is
            // not passed to the handler.
            c.rewriteChildren(handler);
        }
        return this;
    }

    @Override
    public JoinQuery clone() {
        JoinQuery clone = (JoinQuery) super.clone();
        clone.query = clone(query);
        clone.clauses = new ArrayList<JoinClause>(clauses.size());
        for (JoinClause c : clauses) {
            clone.clauses.add(c.clone());
        }
        return clone;
    }

    @Override
    protected void toString(StringBuilder buffer, int indent) {
        buffer.append("JOIN(");
        appendChild(buffer, query, indent, true);
        for (JoinClause c : clauses) {
            appendChild(buffer, c, indent, false);
        }
        // This passes false because the parent query was already written, so any parameters follow
        // after a comma.
        closeParameters(buffer, false);
    }
}
