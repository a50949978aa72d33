package com.bradato.lucene.document.math;

import com.bradato.lucene.document.DocumentContext;
import com.bradato.lucene.document.UnaryFunction;
import com.bradato.lucene.document.UnaryFunctionFactory;
import com.bradato.lucene.schema.DataType;
import com.bradato.lucene.schema.FieldType;
import com.bradato.sdk.BradatoIOException;
import com.bradato.sdk.error.SearchEngineError;
import com.bradato.sdk.geo.Rectangle;
import com.bradato.sdk.geo.Shape;

import java.io.IOException;

public class ShapeFilterFactory extends UnaryFunctionFactory<ShapeFilter> {

  @Override
  protected ShapeFilterFunction createFunction(DocumentContext context, ShapeFilter input, DataType.Aware arg) throws IOException {
    // Both shapes and points can be tested; any other argument type is reported as an unsupported
    // expression.
    switch (arg.getType()) {
      case SHAPE: return new ShapeFilterFunction(input.getShape());
      case POINT: return new ShapeFilterFunction(input.getShape());
      default:
        throw new BradatoIOException(SearchEngineError.UNSUPPORTED_FIELD_EXPRESSION,
          "Expression '%s' does not support argument of type '%s'", input, arg.getType());
    }
  }

  private static final class ShapeFilterFunction extends UnaryFunction {

    private final Shape filter;
    private final Rectangle box;

    public ShapeFilterFunction(Shape filter) {
      this.filter = filter;
      // The bounding box is computed once here and passed to every intersects call instead of
      // being recomputed per document.
      this.box = filter.getBoundingBox();
    }

    @Override
    public FieldType getType() {
      return FieldType.BOOLEAN;
    }

    @Override
    public void addPoint(int index, double x, double y) throws IOException {
      // A point passes only when the filter shape contains it.
      sink.addBoolean(sinkId, filter.contains(x, y));
    }

    @Override
    public void addShape(int index, Shape shape) throws IOException {
      sink.addBoolean(sinkId, filter.intersects(box, shape));
    }
  }
}
