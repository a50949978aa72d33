/*
 * Converts each incoming value to a boolean and forwards it to the sink under sinkId. The per-call
 * index i is never used. Numbers become true when nonzero and text is parsed, with unparseable
 * text dropped. Value types without an override here fall back to the inherited UnaryFunction
 * behaviour.
 */
package com.bradato.lucene.document.cast;

import com.bradato.lucene.document.UnaryFunction;
import com.bradato.lucene.schema.FieldType;
import com.bradato.util.ObjectUtils;

import java.io.IOException;

public final class BooleanCast extends UnaryFunction {
  
  @Override
  public FieldType getType() {
    return FieldType.BOOLEAN;
  }

  @Override
  public void addBoolean(int i, boolean value) throws IOException {
    sink.addBoolean(sinkId, value);
  }

  @Override
  public void addString(int i, CharSequence value) throws IOException {
    // A null result means the text is not a recognised boolean, so nothing is emitted for it
    // rather than a default.
    Boolean bool = ObjectUtils.parseBoolean(value.toString());
    if (bool != null) {
      sink.addBoolean(sinkId, bool);
    }
  }

  @Override
  public void addDate(int i, long value) throws IOException {
    sink.addBoolean(sinkId, value != 0);
  }

  @Override
  public void addMoney(int i, long value) throws IOException {
    sink.addBoolean(sinkId, value != 0);
  }

  @Override
  public void addInteger(int i, int value) throws IOException {
    sink.addBoolean(sinkId, value != 0);
  }

  @Override
  public void addLong(int i, long value) throws IOException {
    sink.addBoolean(sinkId, value != 0);
  }

  @Override
  public void addFloat(int i, float value) throws IOException {
    // The cast truncates toward zero before the test, so 0.9f and -0.9f give false while 1.2f
    // gives true.
    sink.addBoolean(sinkId, 0 != ((int)value));
  }
  
  @Override
  public void addDouble(int i, double value) throws IOException {
    // Same truncation as for floats: 0.5 gives false, and NaN casts to 0 so it also gives false.
    sink.addBoolean(sinkId, 0 != ((int)value));
  }
  
}
