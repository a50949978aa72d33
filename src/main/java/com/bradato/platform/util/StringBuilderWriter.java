/*
 * Lets code that writes to a Writer append straight into a StringBuilder, which is read back
 * through getBuilder or toString.
 */
package com.bradato.platform.util;

import java.io.Writer;

/**
 * A {@link Writer} into a {@link StringBuilder}; unlike {@link java.io.StringWriter} it does not
 * synchronize.
 */
public class StringBuilderWriter extends Writer {
  private final StringBuilder builder;

  public StringBuilderWriter() {
    this(new StringBuilder());
  }

  /**
   * The given builder is kept itself, so whatever is written shows up in the caller's builder.
   */
  public StringBuilderWriter(StringBuilder builder) {
    this.builder = builder;
  }

  public StringBuilder getBuilder() {
    return builder;
  }

  @Override
  public void write(char[] cbuf, int off, int len) {
    builder.append(cbuf, off, len);
  }

  @Override
  public void write(int c) {
    builder.append((char) c);
  }

  @Override
  public void write(String str) {
    builder.append(str);
  }

  @Override
  public void write(String str, int off, int len) {
    // StringBuilder.append takes a start and an end, so the end is off plus len: off 2 and len 3
    // writes characters 2 to 4.
    builder.append(str, off, off + len);
  }

  @Override
  public Writer append(CharSequence csq) {
    builder.append(csq);
    return this;
  }

  @Override
  public void flush() {
  }

  /**
   * Closing does nothing, so writes after close still append.
   */
  @Override
  public void close() {
  }

  @Override
  public String toString() {
    return builder.toString();
  }
}
