/*
 * A leaf query naming a geo field and a shape, both kept exactly as passed in. It has no child
 * queries, so rewriting leaves it as it is. Its text form starts with SHAPE(field, shape), and
 * closeParameters then finishes it.
 */
package com.bradato.sdk.search.query;

import com.bradato.sdk.geo.Shape;
import com.bradato.util.query.QueryHandler;

/**
 * Matches documents whose geo field lies in a shape.
 */
public class ShapeQuery extends Query {

    private static final long serialVersionUID = 1L;

    private String field;
    private Shape shape;

    public ShapeQuery(String field, Shape shape) {
        this.field = field;
        this.shape = shape;
    }

    public String getField() {
        return field;
    }

    public Shape getShape() {
        return shape;
    }

    @Override
    public Query rewriteChildren(QueryHandler handler) {
        // With no child queries, the handler is never called and this node is returned as it is.
        return this;
    }

    @Override
    protected void toString(StringBuilder buffer, int indent) {
        buffer.append("SHAPE(").append(field).append(", ").append(shape);
        closeParameters(buffer, false);
    }
}
