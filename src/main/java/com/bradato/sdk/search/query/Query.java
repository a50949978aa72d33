package com.bradato.sdk.search.query;

import com.bradato.util.query.QueryHandler;
import com.bradato.util.query.QueryUtils;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Base of the query tree sent to the engine. Every query carries named parameters (such as
 * "boost", a percentage where 100 leaves the score unchanged) and, when it was parsed from text,
 * the query string it came from.
 */
public abstract class Query implements Serializable, Cloneable {

    private static final long serialVersionUID = 1L;

    /**
     * Null until the first parameter is set, so queries without parameters hold no map.
     */
    private LinkedHashMap<String, Object> parameters;
    private String queryString;

    public Object getParameter(String name) {
        return parameters != null ? parameters.get(name) : null;
    }

    /**
     * Returns the parameter as the type of the default value, or the default when it is not set.
     */
    public <T> T getParameter(String name, T defaultValue) {
        return QueryUtils.getValue(getParameter(name), defaultValue);
    }

    /**
     * Sets a parameter; a null value removes it.
     */
    public void setParameter(String name, Object value) {
        // Removing from a query without parameters creates no map.
        if (value == null) {
            if (parameters != null) {
                parameters.remove(name);
            }
        } else {
            if (parameters == null) {
                parameters = new LinkedHashMap<String, Object>();
            }
            parameters.put(name, value);
        }
    }

    /**
     * The boost as a percentage, from the "boost" parameter; 100 when not set.
     */
    public int getBoost() {
        return getParameter("boost", 100);
    }

    public void setBoost(int boost) {
        // 100 is stored as no parameter, so a default boost is left out of toString and getBoost
        // still returns 100.
        setParameter("boost", boost == 100 ? null : Integer.valueOf(boost));
    }

    /**
     * The text this query was parsed from, or null.
     */
    public String getQueryString() {
        return queryString;
    }

    public void setQueryString(String queryString) {
        this.queryString = queryString;
    }

    /**
     * True for a query that matches every document.
     */
    public boolean isMatchAll() {
        return false;
    }

    /**
     * Replaces each direct child query with the result of the handler and returns this query.
     * Queries without children return themselves.
     */
    public abstract Query rewriteChildren(QueryHandler handler);

    /**
     * Writes the query: {@code indent} below zero writes it on one line, otherwise each child goes
     * on its own line indented one level deeper.
     */
    protected abstract void toString(StringBuilder buffer, int indent);

    /**
     * A deep copy: child queries and the parameters are copied too.
     */
    @Override
    public Query clone() {
        try {
            Query clone = (Query) super.clone();
            if (parameters != null) {
                // A new map, so setting a parameter on either query leaves the other alone; the
                // values themselves are shared.
                clone.parameters = new LinkedHashMap<String, Object>(parameters);
            }
            return clone;
        } catch (CloneNotSupportedException e) {
            // Cannot happen: Query implements Cloneable.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Accepts null, for optional children such as an absent boost query.
     */
    protected static Query clone(Query query) {
        return query != null ? query.clone() : null;
    }

    @Override
    public String toString() {
        return toString(true);
    }

    /**
     * @param compact true for one line, false for an indented form with one child per line
     */
    public String toString(boolean compact) {
        StringBuilder buffer = new StringBuilder();
        // -1 means one line; 0 is the top level of the indented form.
        toString(buffer, compact ? -1 : 0);
        return buffer.toString();
    }

    /** Appends a child on its own line when indenting, or after a separator when compact. */
    protected static void appendChild(StringBuilder buffer, Object child, int indent, boolean first) {
        if (indent < 0) {
            if (!first) {
                buffer.append(", ");
            }
        } else {
            if (!first) {
                buffer.append(',');
            }
            buffer.append('\n');
            // indent + 1 levels of two spaces: a child of the top query (indent 0) starts after
            // two spaces and is written with indent 1.
            for (int i = 0; i <= indent; i++) {
                buffer.append("  ");
            }
        }
        // Nested queries get the deeper indent, and -1 stays -1 so the compact form stays on one
        // line; other children are written with their own toString.
        if (child instanceof Query) {
            ((Query) child).toString(buffer, indent < 0 ? -1 : indent + 1);
        } else {
            buffer.append(child);
        }
    }

    /** Appends the parameters (if any) and the closing parenthesis. */
    protected void closeParameters(StringBuilder buffer, boolean first) {
        if (parameters != null) {
            for (Map.Entry<String, Object> e : parameters.entrySet()) {
                // Once a child has been written, first is false, so the first parameter is
                // preceded by ", ".
                if (!first) {
                    buffer.append(", ");
                }
                buffer.append(e.getKey()).append('=').append(e.getValue());
                first = false;
            }
        }
        buffer.append(')');
    }
}
