/*
 * Turns a geographic point field into a closeness score relative to a reference latitude and
 * longitude. The factory accepts only point-typed arguments and rejects others with an
 * unsupported-expression error. Each point then becomes 2π minus its haversine distance from the
 * reference, so nearer points score higher.
 */
package com.bradato.lucene.document.boost;

import com.bradato.lucene.document.DocumentContext;
import com.bradato.lucene.document.UnaryFunction;
import com.bradato.lucene.document.UnaryFunctionFactory;
import com.bradato.lucene.schema.DataType;
import com.bradato.lucene.schema.FieldType;
import com.bradato.lucene.util.GeoUtils;
import com.bradato.sdk.BradatoIOException;
import com.bradato.sdk.error.SearchEngineError;
import com.bradato.sdk.search.fields.GeoBoost;

import java.io.IOException;

public class GeoBoostFactory extends UnaryFunctionFactory<GeoBoost> {
  private static final double PI2 = 2 * Math.PI;

  @Override
  protected GeoBoostFunction createFunction(DocumentContext context, GeoBoost input, DataType.Aware arg)
      throws IOException {

    switch (arg.getType()) {
    case POINT:
      return new GeoBoostFunction(input);
    default:
      throw new BradatoIOException(SearchEngineError.UNSUPPORTED_FIELD_EXPRESSION, "Expression '%s' does not support argument of type '%s'",
          input, arg.getType());

    }
  }

  private static final class GeoBoostFunction extends UnaryFunction {
    private final double latitude;
    private final double longitude;

    /**
     * Converts the reference coordinates to radians once, so each point needs only its own
     * conversion.
     */
    public GeoBoostFunction(GeoBoost distance) {
      this.latitude = GeoUtils.toRadians(distance.getLatitude());
      this.longitude = GeoUtils.toRadians(distance.getLongitude());
    }

    @Override
    public FieldType getType() {
      return FieldType.DOUBLE;
    }

    @Override
    public void addPoint(int i, double x, double y) throws IOException {
      // x is taken as longitude and y as latitude, so they are passed swapped into the
      // latitude-first distance call.
      sink.addDouble(sinkId, PI2 - GeoUtils.getHaversineDistance(latitude, longitude, GeoUtils.toRadians(y), GeoUtils.toRadians(x)));
    }

  }
}
