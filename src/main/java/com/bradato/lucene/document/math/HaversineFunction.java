package com.bradato.lucene.document.math;

import com.bradato.lucene.document.UnaryFunction;
import com.bradato.lucene.schema.FieldType;
import com.bradato.lucene.util.GeoUtils;
import com.bradato.sdk.search.fields.GeoDistance;

import java.io.IOException;

/**
 * Distance from a fixed origin to each point, in the units requested by the expression.
 */
final class HaversineFunction extends UnaryFunction {

  private final double latitude;
  private final double longitude;
  private final double factor;

  public HaversineFunction(GeoDistance distance) {
    this.latitude = GeoUtils.toRadians(distance.getLatitude());
    this.longitude = GeoUtils.toRadians(distance.getLongitude());
    // 6371000 metres is the Earth's mean radius; converting it once into the target units lets one
    // multiply scale the angular haversine result.
    factor = distance.getDistanceUnits().fromMeters(6371000);
  }

  @Override
  public FieldType getType() {
    return FieldType.DOUBLE;
  }

  @Override
  public void addPoint(int index, double x, double y) throws IOException {
    // Points carry x as longitude and y as latitude, so the argument order is swapped here to
    // latitude, longitude.
    sink.addDouble(sinkId, factor * GeoUtils.getHaversineDistance(latitude, longitude,
        GeoUtils.toRadians(y), GeoUtils.toRadians(x)));
  }
}
