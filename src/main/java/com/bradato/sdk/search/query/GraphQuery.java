package com.bradato.sdk.search.query;

import com.bradato.util.query.QueryHandler;

/**
 * Starts from the documents of its query and follows links: the link field of a document holds
 * the id field values of the documents it points to. Depth limits the number of steps (0 for no
 * limit); the "cyclic" and "tree" parameters tune the walk.
 */
public class GraphQuery extends Query {

    private static final long serialVersionUID = 1L;

    private Query query;
    private String idField;
    private String linkField;
    private int depth;

    /**
     * A depth of 0 follows links with no limit on steps; "cyclic" and "tree" are set as
     * parameters.
     */
    public GraphQuery(Query query, String idField, String linkField, int depth) {
        this.query = query;
        this.idField = idField;
        this.linkField = linkField;
        this.depth = depth;
    }

    public Query getQuery() {
        return query;
    }

    public void setQuery(Query query) {
        this.query = query;
    }

    public String getIdField() {
        return idField;
    }

    public String getLinkField() {
        return linkField;
    }

    public int getDepth() {
        return depth;
    }

    @Override
    public Query rewriteChildren(QueryHandler handler) {
        // Only the start query is a child; the id and link fields are names and are not rewritten.
        query = handler.handleQuery(query);
        return this;
    }

    @Override
    public GraphQuery clone() {
        GraphQuery clone = (GraphQuery) super.clone();
        clone.query = clone(query);
        return clone;
    }

    @Override
    protected void toString(StringBuilder buffer, int indent) {
        buffer.append("GRAPH(");
        appendChild(buffer, query, indent, true);
        // Every setting is written even at its default, e.g. depth=0.
        buffer.append(", id=").append(idField).append(", link=").append(linkField).append(", depth=").append(depth);
        closeParameters(buffer, false);
    }
}
