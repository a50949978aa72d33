/*
 * Converts a shape query into a two-clause conjunction: a ShapeFilter for the shape on the field,
 * plus a query built by the field definition from the shape's bounding box and passed through
 * apply. A query without a shape yields a query that matches nothing.
 */
package com.bradato.lucene.search.filter;

import com.bradato.lucene.document.math.ShapeFilter;
import com.bradato.lucene.schema.FieldDef;
import com.bradato.lucene.search.bool.ConjunctionBuilder;
import com.bradato.lucene.search.query.BradatoQuery;
import com.bradato.lucene.search.query.NonMatchingQuery;
import com.bradato.lucene.search.query.converter.QueryConverter;
import com.bradato.lucene.search.query.converter.QueryRegistry;
import com.bradato.sdk.geo.Shape;
import com.bradato.sdk.search.query.ShapeQuery;

import java.io.IOException;
import java.util.Locale;

/**
 * Converts a {@link ShapeQuery} into a {@link ShapeFilter} combined with a bounding box query.
 *
 */
public class ShapeQueryFactory extends QueryConverter<ShapeQuery> {
    /** Creates a new instance of this class. */
    public ShapeQueryFactory () {
    }

    @Override
    public BradatoQuery convert(QueryRegistry reg, ShapeQuery src, Locale locale, float boost) throws IOException {
        String fieldName = src.getField();
        Shape shape = src.getShape();

        // The field is looked up before the null check but is used only when a shape is present.
        FieldDef field = reg.getField(fieldName);
        if (shape != null) {
            // Sized for exactly the two filters added below.
            ConjunctionBuilder query = new ConjunctionBuilder(2);
            query.addFieldFilter(new ShapeFilter(fieldName, shape));
            BradatoQuery boundingBox = field.toQuery(shape.getBoundingBox());
            query.addQueryFilter(apply(reg, field, boundingBox));
            return query.getQuery();
        } else {
            return NonMatchingQuery.getInstance();
        }
    }
}
