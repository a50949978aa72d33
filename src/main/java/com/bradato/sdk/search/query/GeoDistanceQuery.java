package com.bradato.sdk.search.query;

import com.bradato.sdk.geo.DistanceUnits;
import com.bradato.sdk.geo.Point;
import com.bradato.util.query.QueryHandler;

/**
 * Matches documents whose point field lies less than a distance from a center. A null field or
 * center falls back to the request's geo location field or geo location.
 */
public class GeoDistanceQuery extends Query {

    private static final long serialVersionUID = 1L;

    private String field;
    private Point center;
    private double distance;
    private DistanceUnits distanceUnits;

    public GeoDistanceQuery(String field, Point center, double distance, DistanceUnits distanceUnits) {
        this.field = field;
        this.center = center;
        this.distance = distance;
        this.distanceUnits = distanceUnits;
    }

    /** Measures from the request's geo location on its geo location field. */
    public GeoDistanceQuery(double distance, DistanceUnits distanceUnits) {
        // Both null: the engine then uses the request's geo location and its geo location field.
        this(null, null, distance, distanceUnits);
    }

    public String getField() {
        return field;
    }

    public Point getCenter() {
        return center;
    }

    public double getDistance() {
        return distance;
    }

    public DistanceUnits getDistanceUnits() {
        return distanceUnits;
    }

    /**
     * A leaf: there are no child queries to rewrite.
     */
    @Override
    public Query rewriteChildren(QueryHandler handler) {
        return this;
    }

    @Override
    protected void toString(StringBuilder buffer, int indent) {
        // A null field or center is written as the text "null".
        buffer.append("GEODISTANCE(").append(field).append(", ").append(center).append(", ")
            .append(distance).append(' ').append(distanceUnits);
        closeParameters(buffer, false);
    }
}
