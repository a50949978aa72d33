package com.bradato.sdk.search.query.phrase;

import com.bradato.util.query.PhraseHandler;
import com.bradato.util.query.QueryUtils;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A node of the phrase tree searched by a phrase query: terms at the leaves, and operators (near,
 * or, not, scope and anchor filters) above them. Each node has a boost, a percentage where 100
 * leaves the score unchanged, and named parameters.
 */
public abstract class Phrase implements Serializable, Cloneable {

    private static final long serialVersionUID = 1L;

    /**
     * 100 leaves the score unchanged, and toString writes no boost at this value.
     */
    private int boost = 100;
    /**
     * Null until the first setParameter call. Insertion order is kept, which fixes the order
     * toString writes the parameters in.
     */
    private LinkedHashMap<String, Object> parameters;

    public int getBoost() {
        return boost;
    }

    public void setBoost(int boost) {
        this.boost = boost;
    }

    public Object getParameter(String name) {
        return parameters != null ? parameters.get(name) : null;
    }

    /**
     * Returns the parameter as the type of the default value, or the default when it is not set.
     */
    public <T> T getParameter(String name, T defaultValue) {
        return QueryUtils.getValue(getParameter(name), defaultValue);
    }

    /** Sets a parameter; a null value removes it. */
    public void setParameter(String name, Object value) {
        // Even removing a parameter creates the map, so a node may hold an empty map; toString
        // treats that as having no parameters.
        if (parameters == null) {
            parameters = new LinkedHashMap<String, Object>();
        }
        if (value != null) {
            parameters.put(name, value);
        } else {
            parameters.remove(name);
        }
    }

    /** True for a node matching everything, such as the wildcard "*". */
    public boolean isMatchAll() {
        return false;
    }

    /**
     * Rewrites the children of this node with the handler, then returns the handler's result for
     * this node.
     */
    public Phrase rewrite(PhraseHandler handler) {
        // Children are rewritten first, so the handler always sees a subtree that is already
        // rewritten. Its result may be a different node, or null, which PhraseList then drops from
        // a child list.
        rewriteChildren(handler);
        return handler.handlePhrase(this);
    }

    /** Replaces each child with its rewritten form; leaves have nothing to do. */
    protected void rewriteChildren(PhraseHandler handler) {
    }

    /** A deep copy. */
    @Override
    public Phrase clone() {
        try {
            // Object.clone copies fields shallowly; the parameter map is copied so the clones do
            // not share it, but the values in it are shared. Subclasses deep-copy their children.
            Phrase clone = (Phrase) super.clone();
            if (parameters != null) {
                clone.parameters = new LinkedHashMap<String, Object>(parameters);
            }
            return clone;
        } catch (CloneNotSupportedException e) {
            // Cannot happen, since this class implements Cloneable; rethrown unchecked so clone()
            // need not declare it.
            throw new IllegalStateException(e);
        }
    }

    /** Writes the phrase itself, without boost and parameters. */
    protected abstract void appendTo(StringBuilder buffer);

    /**
     * Writes the phrase; with details, also its boost (as ^boost when not 100) and parameters.
     */
    public void toString(StringBuilder buffer, boolean details) {
        appendTo(buffer);
        if (!details) {
            return;
        }
        if (boost != 100) {
            buffer.append('^').append(boost);
        }
        // An empty map writes nothing, not "{}".
        if (parameters != null && !parameters.isEmpty()) {
            buffer.append('{');
            boolean first = true;
            for (Map.Entry<String, Object> e : parameters.entrySet()) {
                if (!first) {
                    buffer.append(", ");
                }
                buffer.append(e.getKey()).append('=').append(e.getValue());
                first = false;
            }
            buffer.append('}');
        }
    }

    @Override
    public String toString() {
        StringBuilder buffer = new StringBuilder();
        toString(buffer, true);
        return buffer.toString();
    }
}
