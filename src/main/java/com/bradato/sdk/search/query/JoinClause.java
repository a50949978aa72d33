package com.bradato.sdk.search.query;

import com.bradato.sdk.search.Sort;
import com.bradato.sdk.search.fields.FieldExpression;
import com.bradato.util.query.QueryHandler;
import com.bradato.util.query.QueryUtils;

import java.io.Serializable;
import java.util.LinkedHashMap;

/**
 * One child table of a {@link JoinQuery}: the query selecting child documents and the join
 * expression relating them to the parent (fields of the parent are read in the ".root" context,
 * fields of the child in the clause's context, named by the "alias" parameter).
 */
public class JoinClause implements Serializable, Cloneable {

    private static final long serialVersionUID = 1L;

    private Query query;
    private JoinMode mode;
    private FieldExpression joinExpression;
    private int boost;
    /**
     * Defaults to 1: an inner clause needs at least one matching child.
     */
    private int minimum = 1;
    private int rollupLimit;
    private boolean facet;
    private Sort order;
    private LinkedHashMap<String, Object> parameters;

    /**
     * Boost, rollup limit and facet start at 0 and false, so a new clause adds no score and
     * returns no children.
     */
    public JoinClause(Query query, JoinMode mode, FieldExpression joinExpression) {
        this.query = query;
        this.mode = mode;
        this.joinExpression = joinExpression;
    }

    public Query getQuery() {
        return query;
    }

    public void setQuery(Query query) {
        this.query = query;
    }

    public JoinMode getMode() {
        return mode;
    }

    public void setMode(JoinMode mode) {
        this.mode = mode;
    }

    public FieldExpression getJoinExpression() {
        return joinExpression;
    }

    /** Percentage of the child score added to the parent; 0 adds nothing. */
    public int getBoost() {
        return boost;
    }

    public void setBoost(int boost) {
        this.boost = boost;
    }

    /** For inner joins, how many children must match. */
    public int getMinimum() {
        return minimum;
    }

    public void setMinimum(int minimum) {
        this.minimum = minimum;
    }

    /** How many matching children to return with each parent; 0 returns none. */
    public int getRollupLimit() {
        return rollupLimit;
    }

    public void setRollupLimit(int rollupLimit) {
        this.rollupLimit = rollupLimit;
    }

    /** True when facets count the children. */
    public boolean isFacet() {
        return facet;
    }

    public void setFacet(boolean facet) {
        this.facet = facet;
    }

    /** The order of the returned children; null for none. */
    public Sort getOrder() {
        return order;
    }

    public void setOrder(Sort order) {
        this.order = order;
    }

    public Object getParameter(String name) {
        // There is no map until the first parameter is set; until then every lookup returns null.
        return parameters != null ? parameters.get(name) : null;
    }

    public <T> T getParameter(String name, T defaultValue) {
        return QueryUtils.getValue(getParameter(name), defaultValue);
    }

    /**
     * A null value removes the parameter, so toString and getParameter then treat it as unset.
     */
    public void setParameter(String name, Object value) {
        if (parameters == null) {
            parameters = new LinkedHashMap<String, Object>();
        }
        if (value != null) {
            parameters.put(name, value);
        } else {
            parameters.remove(name);
        }
    }

    /**
     * Package-private: the owning join calls it for each clause. Only the query is rewritten; the
     * join expression stays as is.
     */
    void rewriteChildren(QueryHandler handler) {
        query = handler.handleQuery(query);
    }

    @Override
    public JoinClause clone() {
        try {
            JoinClause clone = (JoinClause) super.clone();
            // Query.clone accepts a null query and returns null.
            clone.query = Query.clone(query);
            if (parameters != null) {
                // The map is copied, so setting a parameter on the copy leaves the original alone.
                clone.parameters = new LinkedHashMap<String, Object>(parameters);
            }
            return clone;
        } catch (CloneNotSupportedException e) {
            // Cannot happen: this class implements Cloneable.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        // The ON and parameter parts appear only when set, e.g. INNER(q ON expr, {alias=c}).
        return mode + "(" + query + (joinExpression != null ? " ON " + joinExpression : "")
            + (parameters != null ? ", " + parameters : "") + ")";
    }
}
