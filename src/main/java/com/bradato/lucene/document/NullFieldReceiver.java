/*
 * Stateless singleton receiver whose getCollector returns null for every name, so all values are
 * ignored.
 */
package com.bradato.lucene.document;

public final class NullFieldReceiver implements FieldReceiver {
  private static final NullFieldReceiver INSTANCE = new NullFieldReceiver();

  private NullFieldReceiver() {
    ;
  }

  @Override
  public FieldCollector getCollector(String name) {
    return null;
  }

  public static FieldReceiver getInstance() {
    return INSTANCE;
  }
}
