package com.bradato.lucene.search.row;

import java.io.IOException;

/**
 * Chains two row consumers.
 */
public final class RowConsumerChain implements RowConsumer {

  private final RowConsumer first;
  private final RowConsumer second;
  
  private RowConsumerChain(RowConsumer first, RowConsumer second) {
    this.first = first;
    this.second = second;
  }
  
  @Override
  public void addRow(int[] ports, int[] docs) throws IOException {
    // Both consumers see the same arrays, first before second.
    first.addRow(ports, docs);
    second.addRow(ports, docs);
  }
  
  /**
   * Chains two consumers. If one is null, then the other one is returned.
   */
  public static RowConsumer valueOf(RowConsumer firstConsumer, RowConsumer secondConsumer) {
    // Returns null only when both are null.
    if (firstConsumer == null) {
      return secondConsumer;
    } else if (secondConsumer == null) {
      return firstConsumer;
    }    
    return new RowConsumerChain(firstConsumer, secondConsumer);
  }

}
