/*
 * Converts a GeoDistanceQuery into a conjunction of two filters: an exact distance comparison
 * evaluated per document, and a query on the field for a latitude/longitude rectangle that
 * encloses the search circle. When the query omits the field or the center, they default to the
 * request's geo-location settings. A query whose center cannot be resolved matches all documents.
 * getBoundingBox derives the rectangle from an angular distance on a sphere with a 6371 km radius.
 */
package com.bradato.lucene.search.filter;

import com.bradato.lucene.schema.FieldDef;
import com.bradato.lucene.search.bool.ConjunctionBuilder;
import com.bradato.lucene.search.query.BradatoQuery;
import com.bradato.lucene.search.query.converter.QueryConverter;
import com.bradato.lucene.search.query.converter.QueryRegistry;
import com.bradato.lucene.util.GeoUtils;
import com.bradato.sdk.geo.DistanceUnits;
import com.bradato.sdk.geo.Point;
import com.bradato.sdk.geo.Rectangle;
import com.bradato.sdk.search.QueryRequest;
import com.bradato.sdk.search.fields.Compare;
import com.bradato.sdk.search.fields.Constant;
import com.bradato.sdk.search.fields.GeoDistance;
import com.bradato.sdk.search.query.GeoDistanceQuery;

import java.io.IOException;
import java.util.Locale;

/**
 * 
 * QueryConverter for GeoDistanceQuery.
 * 
 *
 */
public class GeoDistanceFactory extends QueryConverter<GeoDistanceQuery> {
	
	private static final double MAX_LAT = 90.0d;
	private static final double MIN_LAT = -MAX_LAT;
	private static final double MAX_LON = 180.0d;
	private static final double MIN_LON = -MAX_LON;

	
	private String resolveField(final QueryRegistry reg, final String field) {
		if(field != null) {
			return field;
		} else {
			final QueryRequest request = reg.getQueryRequest();
			// With no request, the field name falls back to "position".
			return request != null ? request.getGeoLocationField() : "position";
		}
	}
	
	private Point resolveLocation(final QueryRegistry reg, final Point center) {
		if(center != null) {
			return center;
		} else {
			final QueryRequest request = reg.getQueryRequest();
			return request != null ? request.getGeoLocation() : null;
		}
	}

	
	@Override
	public BradatoQuery convert(final QueryRegistry reg, final GeoDistanceQuery src, final Locale locale, final float boost) throws IOException {
		final Point center = resolveLocation(reg, src.getCenter());
		final String fieldName = resolveField(reg, src.getField());
		final FieldDef field = reg.getField(fieldName);
		
		if(center != null) {
			final ConjunctionBuilder query = new ConjunctionBuilder(2);
						
			final GeoDistance distance = new GeoDistance(fieldName, center, src.getDistanceUnits());
			// A document matches when its computed distance from the center, in the query's units,
			// is strictly less than the requested distance.
			query.addFieldFilter(new Compare(Compare.Operator.LT, distance, new Constant(src.getDistance())));
						
			final BradatoQuery boundingBox = field.toQuery(getBoundingBox(center, src.getDistance(), src.getDistanceUnits()));
			query.addQueryFilter(apply(reg, field, boundingBox));
			
			return query.getQuery();
		} else {
			// With no center from either the query or the request, no distance can be tested, so
			// every document matches with the given boost.
			return reg.getMatchAllDocsQuery(boost);
		}
		
	}
	
	/**
	 * Compute a bounding box of a given distance from the supplied center. 
	 * @param p
	 * @param maxDistance
	 * @param units
	 * @return A Rectangle.
	 */
	public static Rectangle getBoundingBox(final Point p, final double maxDistance, final DistanceUnits units) {
		// angular distance, using an earth radius of 6371 km
		final double theta = units.toMeters(maxDistance) / 6.371E06;
		final double rlat = GeoUtils.toRadians(p.getLatitude());
		final double rlon = GeoUtils.toRadians(p.getLongitude());
		// The longitude half-width grows as 1/cos(latitude) because meridians converge toward the
		// poles. For example, at 60° latitude cos is 0.5, so a 1000 km radius (theta ≈ 0.157 rad)
		// gives asin(0.156/0.5) ≈ 0.318 rad, about twice theta.
		final double deltaLon = Math.asin(Math.sin(theta) / Math.cos(rlat));
		
		double minLat = GeoUtils.toDegrees(rlat - theta);
		double maxLat = GeoUtils.toDegrees(rlat + theta);
		double minLon = GeoUtils.toDegrees(rlon - deltaLon);
		double maxLon = GeoUtils.toDegrees(rlon + deltaLon);
		
		// If the box passes a pole or the ±180° meridian, longitude is widened to the full -180 to
		// 180 span. Latitude is then clamped to ±90 below, so a box reaching past the north pole
		// covers every longitude up to 90°.
		if((maxLat > MAX_LAT || minLat < MIN_LAT) || (minLon < MIN_LON || maxLon > MAX_LON)) {
			minLon = MIN_LON;
			maxLon = MAX_LON;
		}
		
		// Rectangle takes minLon, minLat, maxLon, maxLat in that order.
		return new Rectangle(Math.max(minLon, MIN_LON), Math.max(minLat, MIN_LAT), Math.min(maxLon, MAX_LON), Math.min(maxLat, MAX_LAT));
	}

}
