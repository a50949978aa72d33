/*
 * Holds a typed argument whose values all flow straight into one collector slot: each add method
 * forwards its value to the inherited sink under sinkId. Factory methods fix the field type,
 * decimal scale and date resolution, which the getters report back; callers only see those
 * settings and the forwarded values.
 */
package com.bradato.lucene.document.fields;

import com.bradato.lucene.document.FieldCollector;
import com.bradato.lucene.document.NullaryArgument;
import com.bradato.lucene.schema.FieldDef;
import com.bradato.lucene.schema.FieldProperties;
import com.bradato.lucene.schema.FieldType;
import com.bradato.sdk.geo.Shape;
import com.bradato.sdk.util.TimeResolution;

import java.io.IOException;
import java.math.BigDecimal;

import org.apache.lucene.util.BytesRef;

/**
 * Represents an argument to an expression that has a custom type.
 * Values pushed into this argument via callbacks are forwarded
 * to the sink of the document being created.
 */
public final class CustomArgument extends NullaryArgument {

  private final FieldType type;
  private final TimeResolution resolution;
  /**
   * Decimal scale; the single-type factories take it from the field type's default, newDecimal
   * from the caller, and valueOf from the field properties.
   */
  private final int scale;

  /**
   * Defaults the date resolution to milliseconds; for example newFloat yields FLOAT with
   * FieldType.FLOAT.scale() and MILLISECONDS.
   */
  private CustomArgument(FieldType type) {
    this(type, TimeResolution.MILLISECONDS, type.scale());
  }

  private CustomArgument(FieldType type, int scale) {
    this(type, TimeResolution.MILLISECONDS, scale);
  }

  private CustomArgument(FieldType type, TimeResolution resolution, int scale) {
    this.type = type;
    this.resolution = resolution;
    this.scale = scale;
  }

  public static CustomArgument newInteger() {
    return new CustomArgument(FieldType.INTEGER);
  }

  public static CustomArgument newDouble() {
    return new CustomArgument(FieldType.DOUBLE);
  }

  public static CustomArgument newFloat() {
    return new CustomArgument(FieldType.FLOAT);
  }

  public static CustomArgument newString() {
    return new CustomArgument(FieldType.STRING);
  }

  public static CustomArgument newBoolean() {
    return new CustomArgument(FieldType.BOOLEAN);
  }

  public static CustomArgument newDecimal(int scale) {
    return new CustomArgument(FieldType.DECIMAL, scale);
  }

  public static CustomArgument valueOf(FieldDef field) {
    return valueOf(field.getType(), field.getProperties());
  }

  /**
   * Both date resolution and scale come from the properties, so the type's own default scale is
   * not consulted here.
   */
  public static CustomArgument valueOf(FieldType type, FieldProperties properties) {
    return new CustomArgument(type, properties.dateUnits, properties.decimalScale);
  }

  /**
   * sink and sinkId come from the superclass, so whatever fills them there decides where every add
   * call goes.
   */
  @Override
  public FieldCollector sink() {
    return sink;
  }

  @Override
  public int sinkId() {
    return sinkId;
  }

  @Override
  public FieldType getType() {
    return type;
  }

  @Override
  public TimeResolution getDateResolution() {
    return resolution;
  }

  @Override
  public int getScale() {
    return scale;
  }

  /**
   * The index argument i is not used: every value for this argument lands in the same sink slot,
   * whatever position it was given.
   */
  @Override
  public void addBoolean(int i, boolean value) throws IOException {
    sink.addBoolean(sinkId, value);
  }

  @Override
  public void addInteger(int i, int value) throws IOException {
    sink.addInteger(sinkId, value);
  }

  @Override
  public void addLong(int i, long value) throws IOException {
    sink.addLong(sinkId, value);
  }

  @Override
  public void addFloat(int i, float value) throws IOException {
    sink.addFloat(sinkId, value);
  }

  @Override
  public void addDouble(int i, double value) throws IOException {
    sink.addDouble(sinkId, value);
  }

  @Override
  public void addString(int i, CharSequence value) throws IOException {
    sink.addString(sinkId, value);
  }

  @Override
  public void addString(int i, BytesRef value) throws IOException {
    sink.addString(sinkId, value);
  }

  /**
   * Dates and money pass through as raw longs; no conversion by the stored resolution happens in
   * this class.
   */
  @Override
  public void addDate(int i, long value) throws IOException {
    sink.addDate(sinkId, value);
  }

  @Override
  public void addMoney(int i, long value) throws IOException {
    sink.addMoney(sinkId, value);
  }

  @Override
  public void addDecimal(int i, BigDecimal value) throws IOException {
    sink.addDecimal(sinkId, value);
  }

  @Override
  public void addPoint(int i, double x, double y) throws IOException {
    sink.addPoint(sinkId, x, y);
  }

  @Override
  public void addShape(int i, Shape value) throws IOException {
    sink.addShape(sinkId, value);
  }

  @Override
  public void addBinary(int i, BytesRef data) throws IOException {
    sink.addBinary(sinkId, data);
  }

  @Override
  public String toString() {
    // Includes type, scale and resolution but not the sink or its id.
    return new StringBuilder("CustomArgument")
        .append('(').append(type)
        .append(", scale=").append(scale)
        .append(", resolution=").append(resolution)
        .append(')')
        .toString();
  }

}
