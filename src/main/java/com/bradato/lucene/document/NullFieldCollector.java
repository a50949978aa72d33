/*
 * Collector that discards every value pushed to it. A single shared instance is exposed, and
 * resolve substitutes it for null so writers need no null checks. Every add method, including the
 * group key and BytesRef string variants, has an empty body and never throws.
 */
package com.bradato.lucene.document;

import com.bradato.sdk.geo.Shape;

import java.io.IOException;
import java.math.BigDecimal;

import org.apache.lucene.util.BytesRef;

public final class NullFieldCollector extends FieldCollector {
  /**
   * One instance suffices because the collector keeps no state.
   */
  private static final FieldCollector INSTANCE = new NullFieldCollector();

  /**
   * Private so getInstance and resolve are the only source of instances.
   */
  private NullFieldCollector() {
  }

  @Override
  public void addBinary(int i, BytesRef value) throws IOException {
  }

  @Override
  public void addString(int i, CharSequence value) throws IOException {
  }

  @Override
  public void addBoolean(int i, boolean value) throws IOException {
  }

  @Override
  public void addInteger(int i, int value) throws IOException {
  }

  @Override
  public void addLong(int i, long value) throws IOException {
  }

  @Override
  public void addFloat(int i, float value) throws IOException {
  }

  @Override
  public void addDouble(int i, double value) throws IOException {
  }

  @Override
  public void addDate(int i, long value) throws IOException {
  }

  @Override
  public void addMoney(int i, long value) throws IOException {
  }

  @Override
  public void addDecimal(int i, BigDecimal value) throws IOException {
  }

  @Override
  public void addPoint(int i, double x, double y) throws IOException {
  }

  @Override
  public void addShape(int i, Shape value) throws IOException {
  }

  @Override
  public void addGroupKey(int i, BytesRef value) throws IOException {
  }

  @Override
  public void addString(int i, BytesRef value) throws IOException {
  }

  public static FieldCollector getInstance() {
    return INSTANCE;
  }

  /**
   * Returns the given collector when present, otherwise the shared discard instance.
   */
  public static FieldCollector resolve(FieldCollector value) {
    return (value != null) ? value : INSTANCE;
  }
}
