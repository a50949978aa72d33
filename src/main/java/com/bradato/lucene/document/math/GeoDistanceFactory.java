package com.bradato.lucene.document.math;

import com.bradato.lucene.document.DocumentContext;
import com.bradato.lucene.document.UnaryFunctionFactory;
import com.bradato.lucene.schema.DataType;
import com.bradato.sdk.BradatoIOException;
import com.bradato.sdk.error.SearchEngineError;
import com.bradato.sdk.search.fields.GeoDistance;

import java.io.IOException;

public class GeoDistanceFactory extends UnaryFunctionFactory<GeoDistance> {

  @Override
  protected HaversineFunction createFunction(DocumentContext context, GeoDistance input, DataType.Aware arg) throws IOException {
    // Only POINT arguments can be measured; any other field type is reported as an unsupported
    // expression.
    switch (arg.getType()) {
      case POINT: return new HaversineFunction(input);
      default:
        throw new BradatoIOException(SearchEngineError.UNSUPPORTED_FIELD_EXPRESSION,
            "Expression '%s' does not support argument of type '%s'", input, arg.getType());
    }
  }
}
