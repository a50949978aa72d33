package com.bradato.sdk.search.query;

import com.bradato.util.query.QueryHandler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * A list of clauses joined by one operator. Parameters the engine reads: "minimum" (for OR, how
 * many clauses must match), "score" ("max" to score by the best clause) and "disableCoord".
 */
public abstract class BooleanQuery extends Query implements Iterable<Query> {

    private static final long serialVersionUID = 1L;

    private ArrayList<Query> clauses = new ArrayList<Query>();

    protected BooleanQuery(Query... clauses) {
        for (Query q : clauses) {
            add(q);
        }
    }

    protected BooleanQuery(Collection<? extends Query> clauses) {
        // A collection is added in one step, in its iteration order.
        this.clauses.addAll(clauses);
    }

    public void add(Query clause) {
        clauses.add(clause);
    }

    public int size() {
        return clauses.size();
    }

    public Query get(int index) {
        return clauses.get(index);
    }

    @Override
    public Iterator<Query> iterator() {
        return clauses.iterator();
    }

    /** The operator name written by toString, such as AND. */
    protected abstract String getOperator();

    /**
     * Each clause is replaced by the handler's result; clauses rewritten to null are removed.
     */
    @Override
    public Query rewriteChildren(QueryHandler handler) {
        for (int i = 0; i < clauses.size(); i++) {
            Query q = handler.handleQuery(clauses.get(i));
            if (q != null) {
                clauses.set(i, q);
            } else {
                // Step back so the clause that shifted into slot i is handled next; removing index
                // 1 of [a, b, c] moves c to index 1.
                clauses.remove(i--);
            }
        }
        return this;
    }

    @Override
    public BooleanQuery clone() {
        BooleanQuery clone = (BooleanQuery) super.clone();
        // A new list, so adding to or rewriting the copy leaves this query's clauses alone.
        clone.clauses = new ArrayList<Query>(clauses.size());
        for (Query q : clauses) {
            clone.clauses.add(clone(q));
        }
        return clone;
    }

    @Override
    protected void toString(StringBuilder buffer, int indent) {
        buffer.append(getOperator()).append('(');
        boolean first = true;
        for (Query q : clauses) {
            appendChild(buffer, q, indent, first);
            first = false;
        }
        // Still true when there are no clauses, so the parameters then follow "AND(" with no
        // comma.
        closeParameters(buffer, first);
    }
}
